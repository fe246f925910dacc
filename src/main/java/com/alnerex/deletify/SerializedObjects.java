/*
 * Holds the saved state shared by the app: card lists, the folder paths to clean, a scheduling
 * value whose 0 means no schedule, and the two removal flags that CleanService reads. The fields
 * are set only in the constructor, and the getters return the lists themselves, so callers share
 * one list.
 */
package com.alnerex.deletify;

import com.fima.cardsui.objects.CardModel;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializedObjects implements Serializable{

    private ArrayList<ArrayList<CardModel>> cardModels;
    private ArrayList<String> containedFolders;
    private boolean removeFiles;
    private boolean removeFolders;
    private int scheduling;

    /**
     * The argument order differs from the field order: scheduling comes before the two removal
     * flags.
     */
    SerializedObjects (ArrayList<ArrayList<CardModel>> cardModels, ArrayList<String> containedFolders, int scheduling, boolean removeFiles, boolean removeFolders){
        this.cardModels = cardModels;
        this.containedFolders = containedFolders;
        this.removeFiles = removeFiles;
        this.removeFolders = removeFolders;
        this.scheduling = scheduling;
    }
    public ArrayList<String> getContainedFolders(){
        return containedFolders;
    }
    public ArrayList<ArrayList<CardModel>> getCardModels(){
        return cardModels;
    }
    public boolean isRemoveFiles(){
        return removeFiles;
    }
    public boolean isRemoveFolders(){
        return removeFolders;
    }
    public int getScheduling(){
        return scheduling;
    }
}
