/*
 * Stand-in for the Evernote service, which can't be had here: a small server that answers the
 * SDK's Thrift calls that this program makes, on an in-memory store. Sign-in is not rebuilt: any
 * token is taken. Start: java evernotestub.EvernoteStub PORT [FOLDER of .enex files]
 */
package evernotestub;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.Tag;
import com.evernote.thrift.TApplicationException;
import com.evernote.thrift.TBase;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TList;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocol;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.evernote.thrift.transport.TTransportException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EvernoteStub implements HttpHandler {
	final static Logger logger = LoggerFactory.getLogger(EvernoteStub.class);

	private final Map<String, Tag> tags = new LinkedHashMap<String, Tag>();
	private final Map<String, Notebook> notebooks = new LinkedHashMap<String, Notebook>();
	private final Map<String, Note> notes = new LinkedHashMap<String, Note>();
	private final HttpServer server;

	/** Starts the stand-in on localhost; port 0 takes a free one. */
	public EvernoteStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/edam", this);
		server.start();
		logger.info("Evernote stand-in listening on port " + getPort());
	}

	public static void main(String[] args) throws Exception {
		EvernoteStub stub = new EvernoteStub(Integer.parseInt(args[0]));
		if (args.length > 1) stub.importFolder(new File(args[1]));
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Each NAME.enex file of the folder goes into the notebook NAME. */
	public synchronized void importFolder(File folder) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		date.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (File file : folder.listFiles()) {
			if (!file.getName().endsWith(".enex")) continue;
			Notebook notebook = notebook(file.getName().substring(0, file.getName().length() - 5));
			NodeList list = factory.newDocumentBuilder().parse(file).getElementsByTagName("note");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				Note note = new Note();
				note.setNotebookGuid(notebook.getGuid());
				note.setTitle(text(e, "title"));
				note.setContent(text(e, "content"));
				if (text(e, "created") != null) note.setCreated(date.parse(text(e, "created")).getTime());
				if (text(e, "updated") != null) note.setUpdated(date.parse(text(e, "updated")).getTime());
				NodeList tagNames = e.getElementsByTagName("tag");
				for (int t = 0; t < tagNames.getLength(); t++) note.addToTagNames(tagNames.item(t).getTextContent());
				note.setAttributes(new NoteAttributes());
				note.getAttributes().setSourceURL(text(e, "source-url"));
				NodeList resources = e.getElementsByTagName("resource");
				for (int r = 0; r < resources.getLength(); r++) {
					Resource res = new Resource();
					res.setMime(text((Element) resources.item(r), "mime"));
					res.setData(new Data());
					res.getData().setBody(Base64.getMimeDecoder().decode(text((Element) resources.item(r), "data")));
					note.addToResources(res);
				}
				createNote(note);
			}
			logger.info("Imported " + list.getLength() + " notes from " + file);
		}
	}

	private static String text(Element e, String name) {
		NodeList list = e.getElementsByTagName(name);
		return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
	}

	private Notebook notebook(String name) {
		for (Notebook notebook : notebooks.values()) {
			if (notebook.getName().equals(name)) return notebook;
		}
		Notebook notebook = new Notebook();
		notebook.setName(name);
		return add(notebooks, notebook);
	}

	private <T extends TBase<?>> T add(Map<String, T> map, T item) {
		String guid = UUID.randomUUID().toString();
		if (item instanceof Tag) ((Tag) item).setGuid(guid);
		if (item instanceof Notebook) ((Notebook) item).setGuid(guid);
		if (item instanceof Note) ((Note) item).setGuid(guid);
		map.put(guid, item);
		return item;
	}

	private static <T> T find(Map<String, T> map, String guid) throws EDAMNotFoundException {
		T item = map.get(guid);
		if (item == null) throw notFound(guid);
		return item;
	}

	private static EDAMNotFoundException notFound(String key) {
		EDAMNotFoundException ex = new EDAMNotFoundException();
		ex.setIdentifier("guid");
		ex.setKey(key);
		return ex;
	}

	private String tagGuid(String name) {
		for (Tag tag : tags.values()) {
			if (tag.getName().equals(name)) return tag.getGuid();
		}
		Tag tag = new Tag();
		tag.setName(name);
		return add(tags, tag).getGuid();
	}

	/** Resolves the note's tag names to guids and hashes its resources, as the service does. */
	private void store(Note note) throws Exception {
		if (note.getTagNames() != null) {
			for (String name : note.getTagNames()) {
				String guid = tagGuid(name);
				if (note.getTagGuids() == null || !note.getTagGuids().contains(guid)) note.addToTagGuids(guid);
			}
			note.unsetTagNames();
		}
		if (note.getResources() != null) {
			for (Resource res : note.getResources()) {
				if (!res.isSetGuid()) res.setGuid(UUID.randomUUID().toString());
				res.setNoteGuid(note.getGuid());
				res.getData().setBodyHash(MessageDigest.getInstance("MD5").digest(res.getData().getBody()));
				res.getData().setSize(res.getData().getBody().length);
			}
		}
		if (!note.isSetUpdated()) note.setUpdated(System.currentTimeMillis());
		if (!note.isSetAttributes()) note.setAttributes(new NoteAttributes());
	}

	private Note createNote(Note note) throws Exception {
		add(notes, note);
		if (!note.isSetCreated()) note.setCreated(System.currentTimeMillis());
		store(note);
		return copy(note, false, false);
	}

	private Note updateNote(Note update) throws Exception {
		Note note = find(notes, update.getGuid());
		note.setTitle(update.getTitle());
		note.setNotebookGuid(update.getNotebookGuid());
		note.setCreated(update.getCreated());
		note.setAttributes(update.getAttributes());
		if (update.isSetContent()) note.setContent(update.getContent());
		if (update.isSetResources()) {
			// A resource sent without its data keeps the stored one
			List<Resource> resources = new ArrayList<Resource>();
			for (Resource res : update.getResources())
				resources.add(res.getData() != null && res.getData().isSetBody() ? res : resource(note.getGuid(), null, res.getGuid(), true));
			note.setResources(resources);
		}
		if (update.isSetTagGuids()) note.setTagGuids(update.getTagGuids());
		note.setTagNames(update.getTagNames());
		note.unsetUpdated();
		store(note);
		return copy(note, false, false);
	}

	private static Note copy(Note note, boolean withContent, boolean withData) {
		Note copy = note.deepCopy();
		if (!withContent) copy.unsetContent();
		if (copy.getResources() != null && !withData) {
			for (Resource res : copy.getResources()) res.getData().unsetBody();
		}
		return copy;
	}

	private NoteList findNotes(NoteFilter filter, int offset, int max) {
		List<Note> found = new ArrayList<Note>();
		for (Note note : notes.values()) {
			if (filter.isSetNotebookGuid() && !filter.getNotebookGuid().equals(note.getNotebookGuid())) continue;
			if (filter.isSetTagGuids() && (note.getTagGuids() == null || !note.getTagGuids().containsAll(filter.getTagGuids()))) continue;
			found.add(copy(note, false, false));
		}
		// The filter's search words and sort order are not read in this stub: matches are always
		// sorted by creation time, newest first unless ascending is set. The Evernote service runs
		// the word search and sorts by the filter's order.
		final int direction = filter.isAscending() ? 1 : -1;
		found.sort((a, b) -> direction * Long.compare(a.getCreated(), b.getCreated()));
		return new NoteList(offset, found.size(), new ArrayList<Note>(found.subList(Math.min(offset, found.size()), Math.min(offset + max, found.size()))));
	}

	/** The resource of the given guid, or of the given note and MD5 hash. */
	private Resource resource(String noteGuid, byte[] hash, String guid, boolean withData) throws EDAMNotFoundException {
		for (Note note : notes.values()) {
			if (note.getResources() == null || (noteGuid != null && !noteGuid.equals(note.getGuid()))) continue;
			for (Resource res : note.getResources()) {
				if (Arrays.equals(res.getData().getBodyHash(), hash) || res.getGuid().equals(guid)) {
					Resource copy = res.deepCopy();
					if (!withData) copy.getData().unsetBody();
					return copy;
				}
			}
		}
		throw notFound(guid != null ? guid : noteGuid);
	}

	private Object call(String name, Map<Integer, Object> args) throws Exception {
		switch (name) {
		case "checkVersion":
			return (Short) args.get(2) == 1 && (Short) args.get(3) <= 25;
		case "getNoteStoreUrl":
			return "http://localhost:" + getPort() + "/edam/note";
		case "listTags":
			return new ArrayList<Tag>(tags.values());
		// Neither create call checks names in this stub, so a second tag or notebook with a name
		// already in use is added. The Evernote service rejects such a name with a data-conflict
		// user exception.
		case "createTag":
			return add(tags, (Tag) args.get(2));
		case "listNotebooks":
			return new ArrayList<Notebook>(notebooks.values());
		case "createNotebook":
			return add(notebooks, (Notebook) args.get(2));
		case "getNotebook":
			return find(notebooks, string(args.get(2)));
		case "findNotes":
			return findNotes((NoteFilter) args.get(2), (Integer) args.get(3), (Integer) args.get(4));
		case "getNote":
			return copy(find(notes, string(args.get(2))), (Boolean) args.get(3), (Boolean) args.get(4));
		case "createNote":
			return createNote((Note) args.get(2));
		case "updateNote":
			return updateNote((Note) args.get(2));
		case "getResourceByHash":
			return resource(string(args.get(2)), (byte[]) args.get(3), null, (Boolean) args.get(4));
		case "getResource":
			return resource(null, null, string(args.get(2)), (Boolean) args.get(3));
		// An unlisted call yields null here and is answered with an unknown-method application
		// exception, whereas the Evernote service implements those calls.
		default:
			return null;
		}
	}

	private static String string(Object bytes) {
		return new String((byte[]) bytes, StandardCharsets.UTF_8);
	}

	/** The struct argument of each call; all others are plain values. */
	private static TBase<?> structArgument(String name) {
		if (name.endsWith("Tag")) return new Tag();
		if (name.endsWith("Notebook")) return new Notebook();
		if (name.equals("findNotes")) return new NoteFilter();
		return new Note();
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		Stream stream = new Stream(exchange.getRequestBody());
		TProtocol protocol = new TBinaryProtocol(stream);
		try {
			TMessage message = protocol.readMessageBegin();
			Map<Integer, Object> args = new HashMap<Integer, Object>();
			protocol.readStructBegin();
			for (TField field = protocol.readFieldBegin(); field.type != TType.STOP; field = protocol.readFieldBegin()) {
				if (field.type == TType.STRING) {
					ByteBuffer buffer = protocol.readBinary();
					byte[] bytes = new byte[buffer.remaining()];
					buffer.get(bytes);
					args.put((int) field.id, bytes);
				} else if (field.type == TType.BOOL) {
					args.put((int) field.id, protocol.readBool());
				} else if (field.type == TType.I16) {
					args.put((int) field.id, protocol.readI16());
				} else if (field.type == TType.I32) {
					args.put((int) field.id, protocol.readI32());
				} else if (field.type == TType.STRUCT) {
					TBase<?> struct = structArgument(message.name);
					struct.read(protocol);
					args.put((int) field.id, struct);
				} else {
					TProtocolUtil.skip(protocol, field.type);
				}
				protocol.readFieldEnd();
			}
			protocol.readStructEnd();
			protocol.readMessageEnd();
			logger.debug("Call " + message.name);
			Object result = null;
			short id = 0;
			try {
				result = call(message.name, args);
			} catch (EDAMNotFoundException ex) {
				result = ex;
				id = 3;
			}
			if (result == null) {
				protocol.writeMessageBegin(new TMessage(message.name, TMessageType.EXCEPTION, message.seqid));
				new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Not served by the stand-in: " + message.name).write(protocol);
			} else {
				protocol.writeMessageBegin(new TMessage(message.name, TMessageType.REPLY, message.seqid));
				protocol.writeStructBegin(new TStruct(message.name + "_result"));
				writeField(protocol, id, result);
				protocol.writeFieldStop();
				protocol.writeStructEnd();
			}
			protocol.writeMessageEnd();
		} catch (Exception ex) {
			logger.error("Call failed: " + ex.getMessage(), ex);
			exchange.sendResponseHeaders(500, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
		exchange.sendResponseHeaders(200, stream.out.size());
		exchange.getResponseBody().write(stream.out.toByteArray());
		exchange.close();
	}

	private static void writeField(TProtocol protocol, short id, Object value) throws TException {
		if (value instanceof Boolean) {
			protocol.writeFieldBegin(new TField("success", TType.BOOL, id));
			protocol.writeBool((Boolean) value);
		} else if (value instanceof String) {
			protocol.writeFieldBegin(new TField("success", TType.STRING, id));
			protocol.writeString((String) value);
		} else if (value instanceof List) {
			List<?> list = (List<?>) value;
			protocol.writeFieldBegin(new TField("success", TType.LIST, id));
			protocol.writeListBegin(new TList(TType.STRUCT, list.size()));
			for (Object item : list) ((TBase<?>) item).write(protocol);
			protocol.writeListEnd();
		} else {
			protocol.writeFieldBegin(new TField("success", TType.STRUCT, id));
			((TBase<?>) value).write(protocol);
		}
		protocol.writeFieldEnd();
	}

	/** Reads the request body and collects the reply. */
	private static class Stream extends TTransport {
		private final InputStream in;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Stream(InputStream in) {
			this.in = in;
		}

		public boolean isOpen() {
			return true;
		}

		public void open() {
		}

		public void close() {
		}

		public int read(byte[] buf, int off, int len) throws TTransportException {
			try {
				int read = in.read(buf, off, len);
				if (read < 0) throw new TTransportException("End of request");
				return read;
			} catch (IOException ex) {
				throw new TTransportException(ex);
			}
		}

		public void write(byte[] buf, int off, int len) {
			out.write(buf, off, len);
		}
	}
}
