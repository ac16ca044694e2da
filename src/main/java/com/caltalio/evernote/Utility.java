/*
 * Handles tags for one NoteStoreClient: resolves tag names to guids, creating missing tags as it
 * goes, tests whether a note carries one of the clb-* marker tags, and adds or removes them. Every
 * lookup calls listTags afresh, so each check costs a service round trip and may create the named
 * tag as a side effect.
 */
package com.caltalio.evernote;

import com.evernote.clients.NoteStoreClient;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Tag;
import com.evernote.thrift.TException;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utility {
	
	NoteStoreClient noteStore;
	final static Logger logger = LoggerFactory.getLogger(Utility.class);

	public Utility(NoteStoreClient cl) {
		noteStore = cl;
	}
	
	/**
	 * Only the image and layout tags are created up front; clb-processed, clb-delete and
	 * clb-image-lightbox-title come into being on their first lookup.
	 */
	public void createTags() throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
		this.createTag("clb-image-fixedpos");
		this.createTag("clb-image-nopull");
		this.createTag("clb-image-pull-right");
		this.createTag("clb-image-lightbox");
		this.createTag("clb-blog-images");
		this.createTag("clb-image-noborder");
	}
	
	/**
	 * Each has* check returns false for a note without a tag list and otherwise tests whether the
	 * list contains the guid resolved for the tag name.
	 */
	public boolean hasBlogImages(Note note) throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
		if ((note.getTagGuids()!= null) && (note.getTagGuids().contains(this.getTagGuidForName("clb-blog-images")))) {
			logger.debug("clb-blog-images is set");
			return true;
		} 
		return false;
	}
	
	public boolean hasFixedImagePosition(Note note) throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
		if ((note.getTagGuids()!= null) && (note.getTagGuids().contains(this.getTagGuidForName("clb-image-fixedpos")))) {
			logger.debug("clb-image-fixedpos is set");
			return true;
		} 
		return false;
	}
	
	public boolean hasNoPullImage(Note note) throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
		if ((note.getTagGuids()!= null) && (note.getTagGuids().contains(this.getTagGuidForName("clb-image-nopull")))) {
			logger.debug("clb-image-nopull is set");
			return true;
		} 
		return false;
	}
	
	public boolean hasPullRight(Note note) throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
		if ((note.getTagGuids()!= null) && (note.getTagGuids().contains(this.getTagGuidForName("clb-image-pull-right")))) {
			logger.debug("clb-image-pull-right is set");
			return true;
		} 
		return false;
	}
	
	public boolean hasLightbox(Note note) throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
		if ((note.getTagGuids()!= null) && (note.getTagGuids().contains(this.getTagGuidForName("clb-image-lightbox")))) {
			logger.debug("clb-image-lightbox is set");
			return true;
		} 
		return false;
	}
	
	public boolean hasLightboxTitle(Note note) throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
		// This tag is not in createTags, so the first call creates it even when only checking.
		if ((note.getTagGuids()!= null) && (note.getTagGuids().contains(this.getTagGuidForName("clb-image-lightbox-title")))) {
			logger.debug("clb-image-lightbox-title is set");
			return true;
		} 
		return false;
	}
	
	public boolean hasNoBorder(Note note) throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
		if ((note.getTagGuids()!= null) && (note.getTagGuids().contains(this.getTagGuidForName("clb-image-noborder")))) {
			logger.debug("clb-image-no-border is set");
			return true;
		} 
		return false;
	}
	
	public boolean hasProcessedFlag(Note note) throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
		if ((note.getTagGuids()!= null) && (note.getTagGuids().contains(this.getTagGuidForName("clb-processed")))) {
			logger.debug("clb-processed is set");
			return true;
		} 
		return false;
	}
	
	public boolean hasDeleteFlag(Note note) throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
		if ((note.getTagGuids()!= null) && (note.getTagGuids().contains(this.getTagGuidForName("clb-delete")))) {
			logger.debug("clb-delete is set");
			return true;
		} 
		return false;
	}
	
	/**
	 * Does nothing unless the note carries the delete tag; otherwise removes that guid from the
	 * note's list and saves the whole note object.
	 */
	public void unsetDeleteTag(Note note) throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
		if ((note.getTagGuids()!= null) && (note.getTagGuids().contains(this.getTagGuidForName("clb-delete")))) {
			List<String> nl = note.getTagGuids();
			nl.remove(this.getTagGuidForName("clb-delete"));
			note.setTagGuids(nl);
			noteStore.updateNote(note);
		}
	}
	
	// Ensures that the tag exists
	public void createTag(String name) throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
		// Relies on the lookup's side effect of creating a missing tag; the returned guid is
		// discarded.
		this.getTagGuidForName(name);
	}
	
	/**
	 * Linear exact-name scan over all tags, treating a null list as empty; with no match a new tag
	 * of that name is created and its guid returned.
	 */
	public String getTagGuidForName(String tagName) throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {	
		List<Tag> tagsl = noteStore.listTags();
		if (tagsl != null) {
			for (Iterator<Tag> it = tagsl.iterator(); it.hasNext();) {
				Tag tag = it.next();
				if (tag.getName().equals(tagName))
					return tag.getGuid();
			}
		}
		// Tag does not exis, so create a new one
		Tag newTag = new Tag();
		newTag.setName(tagName);
		Tag crTag = noteStore.createTag(newTag);
		logger.info("Created new tag '" + tagName +"' with id '"+ crTag.getGuid()+"'");
		return crTag.getGuid();
	}
	
	/**
	 * The tag is added by name and the service resolves it on update; the guid is used only to
	 * skip notes that already carry it, and a note with no tag list always gets the tag.
	 */
	public void applyTagToNote(Note note, String tagName) throws Exception {
		String tagid = this.getTagGuidForName(tagName);
		if (note.getTagGuids() == null) {
			logger.info("Adding tag: "+tagName);
			note.addToTagNames(tagName); 
			noteStore.updateNote(note);
		} else if (!note.getTagGuids().contains(tagid)) {
			logger.info("Adding1 tag: "+tagName);
			note.addToTagNames(tagName); 
			noteStore.updateNote(note);
		}
	}
	
	
}
