/*
 * Drives a blog pipeline on Evernote, where each blog owns notebooks named "blog-" + blogName + a
 * suffix: a fetch notebook, a preparation notebook, a news and a curation generation notebook, and
 * an archive. The constructor connects to the production or sandbox service, checks protocol
 * compatibility, ensures helper tags exist and creates missing notebooks for each enabled service.
 * main reads a properties file and then calls, in order, checkAndCreateTaggedNotes,
 * fetchHTMLContent (news only) and generateBlogEntry for each enabled service. fetchHTMLContent
 * replaces fetched notes' bodies with grabbed article text and moves them to the preparation
 * notebook. generateBlogEntry turns generation-notebook notes into dated post files or deletes
 * them, tagging handled notes with clb-processed.
 */
package com.caltalio.evernote;

import com.caltalio.grab.webcontent.Grabber;
import com.caltalio.grab.webcontent.GrabberRecord;
import com.evernote.auth.EvernoteAuth;
import com.evernote.auth.EvernoteService;
import com.evernote.clients.ClientFactory;
import com.evernote.clients.NoteStoreClient;
import com.evernote.clients.UserStoreClient;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;
import com.evernote.edam.userstore.Constants;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;
import com.github.slugify.Slugify;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EvernoteBlogPostGenerator Class - Main Class of the Evernote Integration
 *
 */
public class EvernoteBlogPostGenerator {
	/** Logger instance for this class */
	final static Logger logger = LoggerFactory.getLogger(EvernoteBlogPostGenerator.class);
	private UserStoreClient userStore;
	private NoteStoreClient noteStore;
	/**
	 * Embedded in every notebook name this class looks up or creates, as "blog-" + blogName +
	 * suffix.
	 */
	private String blogName;
	/**
	 * Directory where post files are written by the generator and removed by deleteEntry.
	 */
	private String targetDir;
	private Utility utility;
	/**
	 * The two service flags decide which notebook sets the constructor creates; main passes the
	 * same values it uses to choose which passes to run.
	 */
	private boolean serviceNews;
	private boolean serviceCuration;
	/**
	 * Whether processed notes move to the archive; the constructor assigns it from moveN.
	 */
	private boolean moveNote = true; 
	private boolean followLink;
	
	// Prefixes for the Notebooks ensure the right order on the Evernote Client
	private static final String N_AUTOMATIC_GRAB = "-A-Fetch";
	/**
	 * Besides forming notebook names, these suffixes are the keys of the Hashtable returned by
	 * checkAndFixNotebookStructure.
	 */
	private static final String N_PREPARE_BLOG =  "-B-Prepare";
	private static final String N_NEWS_GEN = "-D-NewsGen";
	private static final String N_CURATION_GEN = "-E-CurateGen";
	private static final String N_ARCHIVE = "-Z-Archive";
	/**
	 * Caps how many fetch-notebook notes fetchHTMLContent handles per run, oldest first.
	 */
	private static final int MAX_SEARCH_RESULTS = 3;

	public EvernoteBlogPostGenerator(String token, Boolean productionEnv, String blogName, String targetDir, Boolean moveN, boolean serviceCuration,boolean serviceNews,
			boolean followLink) throws EDAMSystemException, EDAMUserException, TTransportException, TException,
			EDAMNotFoundException, Exception {

		this.blogName = blogName;
		this.targetDir = targetDir;
		this.serviceNews = serviceNews;
		this.serviceCuration = serviceCuration;
		this.followLink = followLink;
		moveNote = moveN;

		EvernoteAuth evernoteAuth;
		if (productionEnv) {
			evernoteAuth = new EvernoteAuth(EvernoteService.PRODUCTION, token);
		} else {
			evernoteAuth = new EvernoteAuth(EvernoteService.SANDBOX, token);
		}
		ClientFactory factory = new ClientFactory(evernoteAuth);

		userStore = factory.createUserStoreClient();
		// A false result ends the JVM with status 1 instead of throwing, so no caller gets an
		// instance with an incompatible client.
		boolean versionOk = userStore.checkVersion("Evernote EDAMDemo (Java)", Constants.EDAM_VERSION_MAJOR, Constants.EDAM_VERSION_MINOR);
		if (!versionOk) {
			logger.error("Incompatible Evernote client protocol version");
			System.exit(1);
		}

		// Set up the NoteStore
		noteStore = factory.createNoteStoreClient();

		// Utility shares this note store; the tag setup below runs before any notebook lookup.
		this.utility = new Utility(noteStore);
		// Initialize all neccasary tags
		utility.createTags();
		
		// Create Notebook structure
		if (serviceCuration) this.checkAndFixNotebookStructure(true);
		// The archive and preparation notebooks serve both services, so when both are enabled the
		// second call finds them and creates only its own notebooks.
		if (serviceNews) this.checkAndFixNotebookStructure(false);
	}
	
	
	/**
	 * Runs one pass of the enabled services; args[0] is the settings file (see README.md).
	 */
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		FileInputStream in = new FileInputStream(args[0]);
		settings.load(in);
		in.close();
		// parseBoolean yields false for a missing key, so an absent "news" or "curation" entry
		// disables that service.
		boolean news = Boolean.parseBoolean(settings.getProperty("news"));
		boolean curation = Boolean.parseBoolean(settings.getProperty("curation"));
		// Limits notes per search in generateBlogEntry; a non-numeric value throws
		// NumberFormatException before any service call.
		int max = Integer.parseInt(settings.getProperty("max", "10"));
		boolean cleanup = Boolean.parseBoolean(settings.getProperty("cleanup"));
		EvernoteBlogPostGenerator generator = new EvernoteBlogPostGenerator(settings.getProperty("token"),
				Boolean.valueOf(settings.getProperty("production")), settings.getProperty("blog"), settings.getProperty("target"),
				Boolean.valueOf(settings.getProperty("move")), curation, news, Boolean.parseBoolean(settings.getProperty("follow")));
		// pageTags and pageTitles are comma-separated parallel lists: the i-th tag is paired with
		// the i-th title.
		if (settings.getProperty("pageTags") != null)
			generator.checkAndCreateTaggedNotes(settings.getProperty("pageTags").split(","), settings.getProperty("pageTitles").split(","));
		if (news) {
			generator.fetchHTMLContent();
			generator.generateBlogEntry(false, max, cleanup);
		}
		if (curation) generator.generateBlogEntry(true, max, cleanup);
	}

	/**
	 * For each tag name, looks up its guid by exact name in a single listTags result; a missing
	 * tag is created together with a placeholder note, and an existing tag gets a note only when
	 * no note carries it yet.
	 */
	public void checkAndCreateTaggedNotes(String[] tags,String[] title) throws Exception {
		List<Tag> tagsl = noteStore.listTags();
		for (int i = 0; i< tags.length;i++) {
			String taguid = null;
			for (Iterator<Tag> it = tagsl.iterator(); it.hasNext();) {
				Tag tag = it.next();
				if (tag.getName().equals(tags[i])) {
					taguid = tag.getGuid();
					break;
				}
			}
			boolean createNote = false;
			List<String> tidList = new ArrayList<String>();
			if (taguid == null) {
				// last case, no note and no tag, create for both
				Tag newTag = new Tag();
				newTag.setName(tags[i]);
				taguid = noteStore.createTag(newTag).getGuid();
				tidList.add(taguid);
				createNote = true;
			} else {
				// Tag exists, check if note for tag exist if no create one
				NoteFilter filter = new NoteFilter();
				tidList.add(taguid);
				filter.setTagGuids(tidList);
				// Only existence matters here, so the search asks for at most one note starting at
				// offset 0.
				NoteList noteList = noteStore.findNotes(filter, 0,1);
				if (noteList.getNotes().size() == 0) createNote = true;
			}
			if (createNote) {
				logger.info("Creating new note for tag '"+tags[i]+"' and title '"+title[i]+"'");
				// Creates the preparation notebook if needed, since getNoteBook throws when it is
				// absent.
				this.checkAndFixNotebookStructure(true);
				Note note = new Note();
				note.setTitle(title[i]);
				note.setTagGuids(tidList);
				note.setNotebookGuid(this.getNoteBook(N_PREPARE_BLOG).getGuid());
				// The body is ENML with the doctype the service expects, holding placeholder text
				// in two languages.
				String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					 	+ "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">"
					 	+ "<en-note><span style=\"color:green;\">Add your content</span><br/>"
					 	+ "<span style=\"color:red;\">F\u00fcgen sie ihren Text ein</span><br/></en-note>";
				note.setContent(content);
				noteStore.createNote(note);
			}
		}
	}
	
	/**
	 * Exact-name scan over all notebooks; throws a plain Exception when none matches.
	 */
	private Notebook getNoteBook(String postFix) throws Exception {
		String blogName = "blog-" + this.blogName + postFix;
		logger.debug("Get Notebook "+blogName);
		List<Notebook> notebooks = noteStore.listNotebooks();
		for (Notebook notebook : notebooks) {	
			if (notebook.getName().equals(blogName)) {
				return notebook;
			}
		}
		throw new Exception("Couldn't find Notebook "+blogName);
	}
	
	/**
	 * 
	 * @param curationBlogType
	 * @return Hashtable with string id values
	 * @throws Exception
	 * checkAndFixNotebookStructure - Ensures that the needed notebook structure is given
	 *  for the processing.
	 */

	protected Hashtable<String,String> checkAndFixNotebookStructure(boolean curationBlogType) throws Exception {
		// Retrieve a list of the user's notebooks
		List<Notebook> notebooks = noteStore.listNotebooks();
		// Each guid stays null when no notebook fills that role, which triggers its creation
		// below.
		String doneGID = null;
		String inGID = null;
		String prepGID = null;
		String autoGID = null;
		String queueGID = null;
		Hashtable<String,String> table = new Hashtable<String,String>();

		// Curation notebooks match only when curationBlogType is set, news and fetch notebooks
		// only when it is not, so the table holds archive, preparation and the notebooks of the
		// requested type; e.g. curation for blog "x" with only "blog-x-Z-Archive" present creates
		// blog-x-B-Prepare and blog-x-E-CurateGen and returns three entries.
		for (Notebook notebook : notebooks) {
			if (notebook.getName().equals("blog-"+ blogName + N_ARCHIVE)) {
				doneGID = notebook.getGuid();
				table.put(N_ARCHIVE, doneGID);
			} else if (notebook.getName().equals("blog-"+ blogName + N_PREPARE_BLOG)) {
				prepGID = notebook.getGuid();
				table.put(N_PREPARE_BLOG, prepGID);
			} else if (notebook.getName().equals("blog-"+ blogName + N_CURATION_GEN) && curationBlogType) {
				inGID = notebook.getGuid();
				table.put(N_CURATION_GEN, inGID );
			} else if (notebook.getName().equals("blog-"+ blogName + N_NEWS_GEN) && (!curationBlogType)) {
				inGID = notebook.getGuid();
				table.put(N_NEWS_GEN, inGID );
			} else if (notebook.getName().equals("blog-"+ blogName + N_AUTOMATIC_GRAB) && (!curationBlogType)) {
				autoGID = notebook.getGuid();
				table.put(N_AUTOMATIC_GRAB, autoGID);
			} 
		}

		if (doneGID == null) {
			Notebook nb = new Notebook();
			nb.setName("blog-"+ blogName + N_ARCHIVE);
			table.put(N_ARCHIVE, noteStore.createNotebook(nb).getGuid());
		}
		if (prepGID == null) {
			Notebook nb = new Notebook();
			nb.setName("blog-"+ blogName + N_PREPARE_BLOG);
			table.put(N_PREPARE_BLOG, noteStore.createNotebook(nb).getGuid()) ;
		}
		if (curationBlogType) {
			if (inGID == null) {
				Notebook nb = new Notebook();
				nb.setName("blog-"+ blogName + N_CURATION_GEN);
				table.put(N_CURATION_GEN,noteStore.createNotebook(nb).getGuid() );
			}
		} else {
			if (inGID == null) {
				Notebook nb = new Notebook();
				nb.setName("blog-"+ blogName + N_NEWS_GEN);
				table.put(N_NEWS_GEN, noteStore.createNotebook(nb).getGuid());
			}
			if (autoGID == null) {
				Notebook nb = new Notebook();
				nb.setName("blog-"+ blogName + N_AUTOMATIC_GRAB);
				table.put(N_AUTOMATIC_GRAB, noteStore.createNotebook(nb).getGuid());
			}
		}
		return table;

	}
	
	/**
	 * 
	 * @throws Exception
	 * fetchHTMLContent - Automatically fetches the HTML for pages which source notes have been created by URLs
	 * 
	 */
	
	public void fetchHTMLContent() throws Exception {
		String blogName = "blog-" + this.blogName;
		logger.debug("Fetch News HTML pages for "+blogName);
		// Ensures the news notebooks exist and yields their guids for the lookup and the moves
		// below.
		Hashtable<String,String> table = this.checkAndFixNotebookStructure(false);
		Notebook notebook = noteStore.getNotebook(table.get(N_AUTOMATIC_GRAB));
		NoteFilter filter = new NoteFilter();
		filter.setNotebookGuid(notebook.getGuid());
		// Oldest created notes come first, so a backlog is worked off in arrival order, three per
		// run.
		filter.setOrder(NoteSortOrder.CREATED.getValue());
		filter.setAscending(true);
		NoteList noteList = noteStore.findNotes(filter, 0, MAX_SEARCH_RESULTS );
		List<Note> notes = noteList.getNotes();

		final long startTime = System.currentTimeMillis();
		Grabber grabber = new Grabber();
		for (Note note : notes) {
			// Fetch the htlm
			String sourceURL = note.getAttributes().getSourceURL();
			// Reloads the note with its content so the update below writes a full note.
			Note fullNote = noteStore.getNote(note.getGuid(),true,false,false,false);
			try {
				GrabberRecord rec = grabber.extractArticle(sourceURL,true);
				// escape any HTML
				rec.content =  StringEscapeUtils.escapeHtml(rec.content);
				String article = "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>"+rec.content+"</en-note>";
				logger.debug("Fetched article: "+ article);
				fullNote.setContent(article);
				NoteAttributes attr  = fullNote.getAttributes();
				logger.debug("url fetched: "+rec.url.toExternalForm());
				// Replaces the note's source URL with the one the grab record reports.
				attr.setSourceURL(rec.url.toExternalForm());
				fullNote.setAttributes(attr);
				// Moving the note to the preparation notebook takes it out of the next run's fetch
				// search.
				fullNote.setNotebookGuid(table.get(N_PREPARE_BLOG));
				noteStore.updateNote(fullNote);
				logger.debug("Updated note; " + note.getTitle());
			} catch (Exception ex1) {
				logger.warn("Grabbing of htlm record failed, going to move it: "+ex1.getMessage(),ex1);
				try {
					note.setNotebookGuid(table.get(N_PREPARE_BLOG));
					noteStore.updateNote(note);
				} catch (Exception ex2) {
					logger.error("Move of record failed- go on: "+ex2.getMessage(),ex2);
				}
			}
		}
		final long execTime = System.currentTimeMillis() - startTime;
		logger.info("@"+blogName+" fetched Articles completed in '" + execTime + "' ms");
		Thread.sleep(1000L);
	}
	
	/**
	 * 
	 * @param curationBlogType
	 * @param maxNews
	 * @param cleanupStep
	 * @return number of generated and deleted entries
	 * @throws Exception
	 * generateBlogEntry - uses the Evernote notebook content to create post files for the
	 * static website generation. Depending of the boolean flag curationBlogType either links for
	 * curation or full articles for the news service is created.
	 */

	public int generateBlogEntry(boolean curationBlogType,int maxNews, boolean cleanupStep) throws Exception {
		String blogName = "blog-"+ this.blogName;
		// Each call builds its own generator bound to this blog, target directory and the move and
		// follow settings.
		BlogGenerator generator = new MiddleManBlogGenerator(this.blogName,noteStore,targetDir,moveNote,followLink);
		Hashtable<String,String> table = checkAndFixNotebookStructure(curationBlogType);
		Notebook notebook = null;
		if (curationBlogType) {
			notebook = noteStore.getNotebook(table.get(N_CURATION_GEN));
		} else {
			notebook = noteStore.getNotebook(table.get(N_NEWS_GEN));
		}
		NoteFilter filter = new NoteFilter();
		filter.setNotebookGuid(notebook.getGuid());
		filter.setOrder(NoteSortOrder.CREATED.getValue());
		filter.setAscending(true);
		NoteList noteList = null;
		// Cleanup searches twice, once for clb-processed and once for clb-delete notes, each up to
		// maxNews, and merges them, so the list can hold up to twice maxNews; notes carrying
		// neither tag are not processed in this mode.
		if (cleanupStep) {
			// Cleanup step - also look for Notes which are marked with clb-delete
			List<String> tagsGuids = new ArrayList<String>();
			tagsGuids.add(utility.getTagGuidForName("clb-processed"));
			filter.setTagGuids(tagsGuids);
			filter.setTagGuidsIsSet(true);
			noteList = noteStore.findNotes(filter, 0, maxNews);
			tagsGuids = new ArrayList<String>();
			tagsGuids.add(utility.getTagGuidForName("clb-delete"));
			filter.setTagGuids(tagsGuids);
			NoteList noteList1 = noteStore.findNotes(filter, 0, maxNews);
			// Merge the two note lists
			Iterator<Note> it = noteList1.getNotesIterator();
			while (it.hasNext()) {
				Note nt = it.next();
				// Notes already in the first list, by List.contains, are not added again.
				if (! noteList.getNotes().contains(nt)) noteList.addToNotes(nt);
			}
			
		} else { 
			noteList = noteStore.findNotes(filter, 0, maxNews);
		}
		List<Note> notes = noteList.getNotes();
		final long startTime = System.currentTimeMillis();
		int skipped = 0;
		int generate =  0;
		int futurePost = 0;
		int deletePost = 0;
		StringBuffer logDescr = new StringBuffer();

		for (Note note : notes) {
			logger.info("Processing html.slim for '"+note.getTitle()+"'");
			String fileName = null;
			String blogDateFull = null;
			// Defaults to now; replaced below by the stored creation time for notes processed
			// earlier.
			Date bloggingDate = new Date();
			/* Unprocessed documents with an update date which is in the future are ignored
			 */
			boolean processFlag = utility.hasProcessedFlag(note);
			// An unprocessed note whose update time lies after now is counted as a future post and
			// left for a later run.
			if ((!processFlag) && bloggingDate.before(new Date(note.getUpdated()))) {
				futurePost++;
				continue;
			}
			// First-time notes get now as creation time, while processed notes keep their stored
			// one, so the date part of the file name stays the same on later runs and deleteEntry
			// can find the file.
			if (!processFlag)
				note.setCreated(bloggingDate.getTime());
			else {
				bloggingDate = new Date(note.getCreated());
			}
			String title = new Slugify().slugify(note.getTitle());
			// Slugs longer than 80 characters are cut to their first 80, giving file names of the
			// form yyyy-MM-dd-slug.
			if (title.length() > 80) title = title.substring(0,80);
			fileName = new SimpleDateFormat("yyyy-MM-dd").format(bloggingDate)+"-"+title;
			blogDateFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(bloggingDate);
			// A delete-flagged note removes its post file; only a successful deletion counts
			// toward both deletePost and generate and clears the delete tag, while the archive
			// move happens whenever moveNote is set.
			if (utility.hasDeleteFlag(note)) {
				if (deleteEntry(fileName, generator)) {
					deletePost++;
					// Count deleted posts as well as generated
					generate++;
					utility.unsetDeleteTag(note);
				}
				if (moveNote) {
					note.setNotebookGuid(table.get(N_ARCHIVE));
					noteStore.updateNote(note);
					logger.debug("Moved deleted processed Note");
				}
				continue;
			}
			// Create the Entry
			generator.generateCurationFile(note, fileName, blogDateFull,table.get(N_ARCHIVE),logDescr,skipped,curationBlogType);
			generate++;
			// The processed tag makes later runs reuse the note's stored creation date and keeps
			// it in cleanup searches.
			utility.applyTagToNote(note, "clb-processed");
		}
		final long execTime = System.currentTimeMillis() - startTime;
		String msg = "";
		if (curationBlogType) msg = "Curation"; else msg = "News";
		// gen excludes deletions, while the returned value counts them.
		int gen = generate - deletePost;
		logger.info("@"+blogName+" - " + msg + " Entries Generation in '" + execTime + "' ms:' gen(" + gen +"), fut("+ futurePost + "), del(" + deletePost+") nok("+ skipped +")");
		Thread.sleep(1000L);
		return generate;
	}
	/**
	 * 
	 * @param fileName
	 * @param generator
	 * @return true if the file was deleted
	 * Delete of a post file (e.g. obsolete news, wrongly created)
	 */
	private boolean deleteEntry(String fileName, BlogGenerator generator) {
		// The path joins targetDir, "/", the dated file name and the generator's post suffix;
		// File.delete returns false both when the file is absent and when it cannot be removed,
		// and both cases log a warning.
		String target = targetDir +"/" + fileName + generator.getPostFilePostfix();
		File fi = new File(target);
		if (fi.delete()) {
			logger.info("Deleted File " + target);
			return true;
		} 
		logger.warn("Deleting of File failed "+ target);
		return false;
	}

}
