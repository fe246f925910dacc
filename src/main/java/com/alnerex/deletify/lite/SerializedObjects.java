/*
 * Holds the saved settings as one serializable object: the grouped card models, the folder paths
 * to clean, the schedule value and the flags for removing files and subfolders. The constructor
 * stores the lists it is given and the getters return those same lists, so a caller that changes
 * one changes the held state. The constructor takes scheduling before the two flags.
 */
package com.alnerex.deletify.lite;

import com.fima.cardsui.objects.CardModel;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializedObjects implements Serializable
{
	private ArrayList<ArrayList<CardModel>> cardModels;

	private ArrayList<String> containedFolders;

	private boolean removeFiles;

	private boolean removeFolders;
	
	private int scheduling;

	SerializedObjects(ArrayList<ArrayList<CardModel>> cardModels, ArrayList<String> containedFolders, int scheduling, boolean removeFiles, boolean removeFolders)
	{
		this.cardModels = cardModels;
		this.containedFolders = containedFolders;
		this.removeFiles = removeFiles;
		this.removeFolders = removeFolders;
		this.scheduling = scheduling;
	}

	public ArrayList<String> getContainedFolders()
	{
		return containedFolders;
	}

	public ArrayList<ArrayList<CardModel>> getCardModels()
	{
		return this.cardModels;
	}

	public boolean isRemoveFiles()
	{
		return removeFiles;
	}

	public boolean isRemoveFolders()
	{
		return removeFolders;
	}
	
	public int getScheduling()
	{
		return scheduling;
	}
}
