/*
 * Stand-in for the app's backend server, which cannot be had: a small HTTP server on 127.0.0.1 that the
 * app reaches as its HTTP proxy (request lines carry absolute URLs such as
 * "GET http://app.example/secret/latest HTTP/1.1"); it routes by path and ignores the host.
 *
 * It keeps everything in memory and computes every answer from what it was sent: users (phone, MD5
 * password hash, profile), sessions (cookie PHPSESSID), verification codes (the last one per phone,
 * readable at GET /sms/{phone} in place of the phone's text message), secrets with likes, reports,
 * removals and comments, notice read marks, upload tokens and uploaded bytes, feedback.
 * Its data files sit in stubs/server: schools.txt (id TAB name), academies.txt
 * (school_id TAB academy_id TAB name), questions.txt (one question a line).
 *
 * Start it alone:   java stubs/server/standin/StandInServer.java 8080 [dataDir]
 * or in-process:    int port = new StandInServer(new File("stubs/server")).start(0); ... stop();
 * System properties standin.latestVersion (default 1.0) and standin.force (default 1) set what
 * common/version/android/{v} answers.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class StandInServer {
	static final String HOST = "http://app-server.example/";
	static final int PAGE = 10;
	/** Error codes besides those the app knows (1001, 1002, 1007, 1012, 2011). */
	static final int NO_SESSION = 1, BAD_PARAM = 2, NOT_ALLOWED = 3, GONE = 2011;

	static class User {
		String id, phone, hash, schoolId = "", academyId = "", grade = "";
		long noticeSeen; // clock value of the last notice/fetch
	}

	static class Comment {
		String id, userId, content;
		int floor;
		long time;
		boolean deleted;
		Set<String> likes = new HashSet<String>();
		List<String> reports = new ArrayList<String>();
	}

	static class Secret {
		String id, userId, content, imageUrl = "", schoolId, academyId, grade;
		int background;
		long time, deletedAt;
		boolean deleted;
		Map<String, Long> likes = new LinkedHashMap<String, Long>(); // user id -> when
		List<String> reports = new ArrayList<String>();
		Set<String> removedBy = new HashSet<String>();
		List<Comment> comments = new ArrayList<Comment>();
		Map<String, String> avatars = new HashMap<String, String>(); // commenter -> avatar name
		int floors;
	}

	static class Reply {
		int status = 200;
		String type;
		byte[] body;
		String cookie;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static class Req {
		List<String> path = new ArrayList<String>();
		Map<String, String> params = new HashMap<String, String>();
		byte[] file;
		String sessionId;
		User user;

		String seg(int i) {
			return i < path.size() ? path.get(i) : null;
		}

		String param(String name) {
			String v = params.get(name);
			return v == null ? "" : v.trim();
		}
	}

	private final Object lock = new Object();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> schools = new LinkedHashMap<String, String>();
	private final Map<String, String[]> academies = new LinkedHashMap<String, String[]>(); // id -> {school, name}
	private final List<String> questions = new ArrayList<String>();
	private final Map<String, User> usersByPhone = new HashMap<String, User>();
	private final Map<String, User> usersById = new HashMap<String, User>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, Secret> secrets = new LinkedHashMap<String, Secret>();
	private final Map<String, Integer> lastQuestion = new HashMap<String, Integer>(); // viewer -> index
	private final Map<String, String[]> tokens = new HashMap<String, String[]>(); // token -> {user, key}
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private final Map<String, String> uploadOwners = new HashMap<String, String>();
	private final List<String> feedback = new ArrayList<String>();
	private int nextUser = 1, nextSecret = 1, nextComment = 1;
	private long clock;
	private HttpServer server;
	private ExecutorService executor;

	public StandInServer(File dataDir) {
		for (String line : lines(new File(dataDir, "schools.txt"))) {
			String[] f = line.split("\t");
			schools.put(f[0].trim(), f[1].trim());
		}
		for (String line : lines(new File(dataDir, "academies.txt"))) {
			String[] f = line.split("\t");
			academies.put(f[1].trim(), new String[] { f[0].trim(), f[2].trim() });
		}
		questions.addAll(lines(new File(dataDir, "questions.txt")));
	}

	private static List<String> lines(File file) {
		try {
			List<String> out = new ArrayList<String>();
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
				if (!line.trim().isEmpty())
					out.add(line.trim());
			return out;
		} catch (IOException e) {
			throw new UncheckedIOException("stand-in server data file missing: " + file, e);
		}
	}

	/** Binds 127.0.0.1:port (0 = a free port) and returns the port. */
	public int start(int port) {
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		if (executor != null)
			executor.shutdownNow();
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dir = args.length > 1 ? new File(args[1]) : defaultDataDir();
		StandInServer s = new StandInServer(dir);
		System.out.println("stand-in server on 127.0.0.1:" + s.start(port) + ", data " + dir);
	}

	private static File defaultDataDir() {
		try {
			File src = new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (src.getName().endsWith(".java"))
				return src.getParentFile().getParentFile();
		} catch (Exception e) {
			// compiled classes: fall back to the path from the project's root
		}
		return new File("stubs/server");
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Req r = read(ex);
			synchronized (lock) {
				r.user = r.sessionId == null ? null : sessions.get(r.sessionId);
				reply = route(r);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		if (reply.cookie != null)
			ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + reply.cookie + "; Path=/");
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	private Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		for (String s : ex.getRequestURI().getRawPath().split("/"))
			if (!s.isEmpty())
				r.path.add(decode(s.replace("+", "%2B")));
		form(ex.getRequestURI().getRawQuery(), r.params);
		InputStream in = ex.getRequestBody();
		byte[] body = in.readAllBytes();
		in.close();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
			multipart(body, type, r);
		else
			form(new String(body, StandardCharsets.UTF_8), r.params);
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null)
			for (String header : cookies)
				for (String c : header.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals("PHPSESSID"))
						r.sessionId = kv[1].trim();
				}
		return r;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static void form(String s, Map<String, String> into) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			String[] kv = pair.split("=", 2);
			if (!kv[0].isEmpty())
				into.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
		}
	}

	/** multipart/form-data by hand: the part "file" (or one with a filename) to file, others to params. */
	private static void multipart(byte[] body, String type, Req r) {
		String boundary = null;
		for (String p : type.split(";"))
			if (p.trim().toLowerCase().startsWith("boundary="))
				boundary = p.trim().substring(9).replace("\"", "");
		if (boundary == null)
			return;
		String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
		String delim = "--" + boundary;
		int pos = all.indexOf(delim);
		while (pos >= 0) {
			int start = pos + delim.length();
			if (all.startsWith("--", start))
				break;
			int headersEnd = all.indexOf("\r\n\r\n", start);
			int next = all.indexOf("\r\n" + delim, start);
			if (headersEnd < 0 || next < 0 || headersEnd > next)
				break;
			String headers = all.substring(start, headersEnd);
			byte[] content = all.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
			String name = attribute(headers, "name");
			if (attribute(headers, "filename") != null || "file".equals(name))
				r.file = content;
			else if (name != null)
				r.params.put(name, new String(content, StandardCharsets.UTF_8));
			pos = next + 2;
		}
	}

	private static String attribute(String headers, String attr) {
		for (String p : headers.split("[;\r\n]")) {
			p = p.trim();
			if (p.startsWith(attr + "="))
				return p.substring(attr.length() + 1).replace("\"", "");
		}
		return null;
	}

	// ---------------------------------------------------------------- routes

	private Reply route(Req r) {
		String a = r.seg(0) == null ? "" : r.seg(0), b = r.seg(1);
		int n = r.path.size();
		switch (a) {
		case "":
			return html("隐私政策", "<p>我们只保存你的手机号、密码摘要和你填写的学校资料，发布的内容不显示你的身份。</p>");
		case "sms":
			if (n == 2)
				return codes.containsKey(b) ? ok(obj("code", codes.get(b))) : err(BAD_PARAM);
			break;
		case "user":
			return user(r, b, n);
		case "school":
			if (n == 3 && "academy".equals(b))
				return academies(r.seg(2));
			break;
		case "common":
			if (n == 4 && "version".equals(b) && "android".equals(r.seg(2)))
				return version(r.seg(3));
			break;
		case "feedback":
			if (n == 2 && "post".equals(b)) {
				if (r.param("content").isEmpty())
					return err(BAD_PARAM);
				feedback.add((r.user == null ? "" : r.user.id) + "\t" + r.param("content"));
				return ok(null);
			}
			break;
		case "secret":
			return secret(r, b, n);
		case "comment":
			return comment(r, b, n);
		case "notice":
			if (n >= 2 && n <= 3 && (n == 2 ? "fetch".equals(b) || "query".equals(b) : "all".equals(r.seg(2))))
				return r.user == null ? err(NO_SESSION) : notices(r.user, b, n == 3);
			break;
		case "image":
			if (n == 2 && "uptoken".equals(b)) {
				if (r.user == null)
					return err(NO_SESSION);
				String token = hex(16), key = hex(8);
				tokens.put(token, new String[] { r.user.id, key });
				return ok(obj("uptoken", token, "key", key));
			}
			break;
		case "upload":
			if (n == 1)
				return upload(r);
			break;
		case "media":
			if (n == 3)
				return media(b, r.seg(2));
			break;
		case "share":
			return share(r, b, n);
		}
		return notFound();
	}

	private Reply user(Req r, String b, int n) {
		if ("fetchVerifyCode".equals(b) && (n == 3 || n == 4 && "reset".equals(r.seg(3)))) {
			String phone = r.seg(2);
			if (!phone.matches("^1[3-9]\\d{9}$"))
				return err(BAD_PARAM);
			boolean registered = usersByPhone.containsKey(phone);
			if (n == 3 && registered)
				return err(1001);
			if (n == 4 && !registered)
				return err(1007);
			codes.put(phone, String.format("%06d", random.nextInt(1000000)));
			return ok(null);
		}
		if (n == 3 && "change".equals(b) && "password".equals(r.seg(2)))
			return changePassword(r);
		if (n != 2)
			return notFound();
		String phone = r.param("username"), hash = r.param("password_hash");
		switch (b) {
		case "register": {
			if (usersByPhone.containsKey(phone))
				return err(1001);
			if (!codeMatches(phone, r.param("verify-code")))
				return err(1002);
			if (hash.isEmpty())
				return err(BAD_PARAM);
			codes.remove(phone);
			User u = new User();
			u.id = String.valueOf(nextUser++);
			u.phone = phone;
			u.hash = hash;
			usersByPhone.put(phone, u);
			usersById.put(u.id, u);
			return signedIn(u, obj("user_id", u.id));
		}
		case "signIn": {
			User u = usersByPhone.get(phone);
			if (u == null || !u.hash.equalsIgnoreCase(hash))
				return err(1012);
			return signedIn(u, obj("user_id", u.id, "school_id", u.schoolId, "school", schoolName(u.schoolId),
					"academy_id", u.academyId, "academy", academyName(u.academyId), "grade", u.grade));
		}
		case "finishRegister":
		case "changeInfo": {
			if (r.user == null)
				return err(NO_SESSION);
			String school = r.param("school_id"), academy = r.param("academy_id");
			String[] ac = academies.get(academy);
			if (!schools.containsKey(school) || ac == null || !ac[0].equals(school))
				return err(BAD_PARAM);
			r.user.schoolId = school;
			r.user.academyId = academy;
			r.user.grade = r.param("grade");
			return ok(null);
		}
		case "signOut":
			if (r.sessionId != null)
				sessions.remove(r.sessionId);
			return ok(null);
		default:
			return notFound();
		}
	}

	private Reply changePassword(Req r) {
		String phone = r.param("username");
		User u = usersByPhone.get(phone);
		if (u == null)
			return err(1007);
		if (!codeMatches(phone, r.param("verify-code")))
			return err(1002);
		if (r.param("password_hash").isEmpty())
			return err(BAD_PARAM);
		codes.remove(phone);
		u.hash = r.param("password_hash");
		return ok(null);
	}

	private boolean codeMatches(String phone, String code) {
		return codes.containsKey(phone) && codes.get(phone).equals(code);
	}

	private Reply signedIn(User u, Object results) {
		String id = hex(16);
		sessions.put(id, u);
		Reply reply = ok(results);
		reply.cookie = id;
		return reply;
	}

	private Reply academies(String schoolId) {
		if (!schools.containsKey(schoolId))
			return err(BAD_PARAM);
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<String, String[]> e : academies.entrySet())
			if (e.getValue()[0].equals(schoolId))
				list.add(obj("school_id", schoolId, "academy_id", e.getKey(), "name", e.getValue()[1]));
		return ok(list);
	}

	private Reply version(String sent) {
		String latest = System.getProperty("standin.latestVersion", "1.0");
		int force = compareVersions(sent, latest) >= 0 ? 0 : Integer.parseInt(System.getProperty("standin.force", "1"));
		return ok(obj("force", force, "version", latest, "where", "download/android/" + latest));
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
			long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q)
				return p < q ? -1 : 1;
		}
		return 0;
	}

	// ---------------------------------------------------------------- secrets

	private Reply secret(Req r, String b, int n) {
		if (n == 2 && "latest".equals(b))
			return ok(obj("items", page(r.user, Long.MAX_VALUE), "question", nextQuestion(r.user)));
		if (n == 2 && "question".equals(b))
			return ok(obj("question", nextQuestion(r.user)));
		if (n == 3 && "past".equals(b)) {
			if (!r.seg(2).matches("\\d{1,18}"))
				return err(BAD_PARAM);
			return ok(obj("items", page(r.user, Long.parseLong(r.seg(2))), "question", null));
		}
		if (n == 2 && "post".equals(b))
			return post(r);
		if (n != 3)
			return notFound();
		Secret s = secrets.get(r.seg(2));
		if ("secret".equals(b))
			return s == null || s.deleted ? err(GONE) : ok(obj("item", secretJson(s, r.user)));
		if (!"delete".equals(b) && !"remove".equals(b) && !"like".equals(b) && !"cancelLike".equals(b)
				&& !"report".equals(b))
			return notFound();
		if (r.user == null)
			return err(NO_SESSION);
		if (s == null || s.deleted)
			return err(GONE);
		String me = r.user.id;
		switch (b) {
		case "delete":
			if (!s.userId.equals(me))
				return err(NOT_ALLOWED);
			s.deleted = true;
			s.deletedAt = tick();
			break;
		case "remove":
			s.removedBy.add(me);
			break;
		case "like":
			if (!s.likes.containsKey(me))
				s.likes.put(me, tick());
			break;
		case "cancelLike":
			s.likes.remove(me);
			break;
		default: // report
			if (!r.param("reason").matches("[1-4]"))
				return err(BAD_PARAM);
			s.reports.add(me + "\t" + r.param("reason"));
		}
		return ok(null);
	}

	private Reply post(Req r) {
		User u = r.user;
		if (u == null)
			return err(NO_SESSION);
		if (u.schoolId.isEmpty())
			return err(NOT_ALLOWED);
		String content = r.param("content"), key = r.param("image-key"), index = r.param("background-index");
		if (content.isEmpty())
			return err(BAD_PARAM);
		Secret s = new Secret();
		if (!key.isEmpty()) {
			if (!u.id.equals(uploadOwners.get(key)))
				return err(BAD_PARAM);
			s.background = -1;
			s.imageUrl = HOST + "media/upload/" + key;
		} else if (index.matches("\\d{1,2}") && Integer.parseInt(index) <= 30) {
			s.background = Integer.parseInt(index);
		} else {
			return err(BAD_PARAM);
		}
		s.id = String.valueOf(nextSecret++);
		s.userId = u.id;
		s.content = content;
		s.time = tick();
		s.schoolId = u.schoolId;
		s.academyId = u.academyId;
		s.grade = u.grade;
		secrets.put(s.id, s);
		return ok(null);
	}

	/** Up to PAGE secrets older than beforeId that the viewer sees, newest first. */
	private List<Object> page(User viewer, long beforeId) {
		List<Secret> all = new ArrayList<Secret>(secrets.values());
		List<Object> items = new ArrayList<Object>();
		for (int i = all.size() - 1; i >= 0 && items.size() < PAGE; i--) {
			Secret s = all.get(i);
			if (Long.parseLong(s.id) < beforeId && !s.deleted && (viewer == null || !s.removedBy.contains(viewer.id)))
				items.add(secretJson(s, viewer));
		}
		return items;
	}

	private Map<String, Object> secretJson(Secret s, User viewer) {
		String me = viewer == null ? null : viewer.id;
		return obj("secret_id", s.id, "content", s.content, "time", format(s.time), "school_id", s.schoolId,
				"school", schoolName(s.schoolId), "academy_id", s.academyId, "academy", academyName(s.academyId),
				"grade", s.grade, "ucode", ucode(s, s.userId), "background", s.background, "background_image",
				s.imageUrl, "liked_count", s.likes.size(), "comment_count", live(s).size(), "iliked",
				flag(me != null && s.likes.containsKey(me)), "secret_owner", flag(s.userId.equals(me)));
	}

	private Map<String, Object> nextQuestion(User viewer) {
		if (questions.isEmpty())
			return null;
		String who = viewer == null ? "" : viewer.id;
		Integer last = lastQuestion.get(who);
		int i = last == null ? 0 : (last + 1) % questions.size();
		lastQuestion.put(who, i);
		return obj("question_id", String.valueOf(i + 1), "question", questions.get(i), "background",
				HOST + "media/question/" + (i + 1));
	}

	private Reply upload(Req r) {
		String[] issued = tokens.remove(r.param("token"));
		if (issued == null)
			return err(NOT_ALLOWED);
		if (r.file == null || r.file.length == 0)
			return err(BAD_PARAM);
		uploads.put(issued[1], r.file);
		uploadOwners.put(issued[1], issued[0]);
		return ok(obj("key", issued[1]));
	}

	// ---------------------------------------------------------------- comments

	private Reply comment(Req r, String b, int n) {
		boolean known = n == 3 && ("fetch".equals(b) || "post".equals(b))
				|| n == 4 && ("delete".equals(b) || "report".equals(b) || "like".equals(b) || "cancellike".equals(b));
		if (!known)
			return notFound();
		if (!"fetch".equals(b) && r.user == null)
			return err(NO_SESSION);
		Secret s = secrets.get(r.seg(2));
		if (s == null || s.deleted)
			return err(GONE);
		if ("fetch".equals(b))
			return ok(obj("items", comments(s, r.user, 0)));
		String me = r.user.id;
		if ("post".equals(b)) {
			if (r.param("content").isEmpty())
				return err(BAD_PARAM);
			int bottom = r.param("bottom").matches("\\d{1,9}") ? Integer.parseInt(r.param("bottom")) : 0;
			Comment c = new Comment();
			c.id = String.valueOf(nextComment++);
			c.userId = me;
			c.content = r.param("content");
			c.floor = ++s.floors;
			c.time = tick();
			if (!s.avatars.containsKey(me))
				s.avatars.put(me, "a" + (s.avatars.size() % 6 + 1) + ".png");
			s.comments.add(c);
			return ok(obj("items", comments(s, r.user, bottom)));
		}
		Comment c = null;
		for (Comment x : live(s))
			if (x.id.equals(r.seg(3)))
				c = x;
		if (c == null)
			return err(BAD_PARAM);
		switch (b) {
		case "delete":
			if (!c.userId.equals(me) && !s.userId.equals(me))
				return err(NOT_ALLOWED);
			c.deleted = true;
			break;
		case "report":
			if (!r.param("reason").matches("[1-4]"))
				return err(BAD_PARAM);
			c.reports.add(me + "\t" + r.param("reason"));
			break;
		case "like":
			c.likes.add(me);
			break;
		default: // cancellike
			c.likes.remove(me);
		}
		return ok(null);
	}

	private static List<Comment> live(Secret s) {
		List<Comment> out = new ArrayList<Comment>();
		for (Comment c : s.comments)
			if (!c.deleted)
				out.add(c);
		return out;
	}

	/** The post's comments above floor bottom, by floor, as the viewer sees them. */
	private List<Object> comments(Secret s, User viewer, int bottom) {
		String me = viewer == null ? null : viewer.id;
		List<Object> items = new ArrayList<Object>();
		for (Comment c : live(s))
			if (c.floor > bottom)
				items.add(obj("comment_id", c.id, "content", c.content, "time", format(c.time), "avatar",
						s.avatars.get(c.userId), "floor", c.floor, "liked_count", c.likes.size(), "iliked",
						flag(me != null && c.likes.contains(me)), "mine", flag(c.userId.equals(me)), "secret_owner",
						flag(c.userId.equals(s.userId)), "ucode", ucode(s, c.userId)));
		return items;
	}

	// ---------------------------------------------------------------- notices

	private Reply notices(User u, String what, boolean all) {
		long since = u.noticeSeen;
		if ("query".equals(what)) {
			int liked = 0, comments = 0;
			for (Secret s : secrets.values())
				if (s.userId.equals(u.id) && !s.deleted) {
					for (Map.Entry<String, Long> e : s.likes.entrySet())
						if (!e.getKey().equals(u.id) && e.getValue() > since)
							liked++;
					for (Comment c : live(s))
						if (!c.userId.equals(u.id) && c.time > since)
							comments++;
				}
			return ok(obj("new_liked", liked, "new_comments", comments));
		}
		List<Object> items = new ArrayList<Object>();
		List<Object> deleted = new ArrayList<Object>();
		for (Secret s : secrets.values()) {
			if (!s.userId.equals(u.id))
				continue;
			Map<String, Object> notice = notice(s, u.id, since);
			if (notice == null)
				continue;
			if (s.deleted) {
				if (s.deletedAt > since)
					deleted.add(s.id);
			} else if (all || (Integer) notice.get("others_liked") == 1 || (Integer) notice.get("others_unread") > 0) {
				items.add(notice);
			}
		}
		u.noticeSeen = tick();
		return ok(obj("items", items, "deleted", deleted));
	}

	/** The secret as a notice for its author, or null when nobody else liked or commented on it. */
	private Map<String, Object> notice(Secret s, String owner, long since) {
		long last = 0;
		boolean liked = false;
		int unread = 0;
		for (Map.Entry<String, Long> e : s.likes.entrySet())
			if (!e.getKey().equals(owner)) {
				last = Math.max(last, e.getValue());
				liked |= e.getValue() > since;
			}
		for (Comment c : live(s))
			if (!c.userId.equals(owner)) {
				last = Math.max(last, c.time);
				unread += c.time > since ? 1 : 0;
			}
		if (last == 0)
			return null;
		Map<String, Object> m = secretJson(s, usersById.get(owner));
		m.put("others_liked", flag(liked));
		m.put("others_unread", unread);
		m.put("last_access", last);
		return m;
	}

	// ---------------------------------------------------------------- pages and images

	private Reply share(Req r, String b, int n) {
		if (n == 2 && "readme".equals(b))
			return html("用户协议", "<p>请遵守法律法规，不发布侵犯他人隐私、人身攻击或违法的内容。违反者的内容将被删除。</p>");
		if (n == 2 && "verifyCodeQuestion".equals(b))
			return html("收不到验证码？", "<p>请确认手机号填写正确、手机信号良好，并检查短信是否被拦截；两分钟后可重新获取。</p>");
		if (n == 3 && "secret".equals(b)) {
			Secret s = secrets.get(r.seg(2));
			if (s == null || s.deleted)
				return new Reply(404, "text/html; charset=utf-8", "<html><head><title>404</title></head></html>"
						.getBytes(StandardCharsets.UTF_8));
			String img = s.imageUrl.isEmpty() ? "" : "<img src=\"" + esc(s.imageUrl) + "\">";
			return html(schoolName(s.schoolId), img + "<p>" + esc(s.content) + "</p><p>" + esc(format(s.time)) + " · "
					+ s.likes.size() + " 赞 · " + live(s).size() + " 评论</p>");
		}
		return notFound();
	}

	private Reply media(String kind, String name) {
		if ("upload".equals(kind)) {
			byte[] bytes = uploads.get(name);
			if (bytes == null)
				return notFound();
			String type = bytes.length > 1 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 ? "image/jpeg"
					: bytes.length > 1 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' ? "image/png"
							: "application/octet-stream";
			return new Reply(200, type, bytes);
		}
		if ("avatar".equals(kind))
			return png(name, 96);
		if ("question".equals(kind) && name.matches("\\d{1,9}") && Integer.parseInt(name) >= 1
				&& Integer.parseInt(name) <= questions.size())
			return png("question" + name, 320);
		return notFound();
	}

	/** A solid-colour PNG whose colour follows from the seed. */
	private static Reply png(String seed, int size) {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((seed.hashCode() & 0xffff) / 65536f, 0.5f, 0.6f);
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new Reply(200, "image/png", out.toByteArray());
	}

	private static Reply html(String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
				+ "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
		return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- helpers

	private String schoolName(String id) {
		String name = schools.get(id);
		return name == null ? "" : name;
	}

	private String academyName(String id) {
		String[] a = academies.get(id);
		return a == null ? "" : a[1];
	}

	/** A stable code for one user within one post, telling nobody who it is. */
	private static String ucode(Secret s, String userId) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest((s.id + ":" + userId).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 4; i++)
				sb.append(String.format("%02x", d[i]));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	/** Milliseconds, strictly increasing, so events and read marks never tie. */
	private long tick() {
		clock = Math.max(clock + 1, System.currentTimeMillis());
		return clock;
	}

	private static String format(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	private static int flag(boolean b) {
		return b ? 1 : 0;
	}

	private static Reply notFound() {
		return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static Reply ok(Object results) {
		return json(0, results);
	}

	private static Reply err(int code) {
		return json(code, null);
	}

	private static Reply json(int code, Object results) {
		StringBuilder sb = new StringBuilder();
		write(sb, obj("errorCode", code, "results", results));
		return new Reply(200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	/** A tiny JSON writer: null, String, Number, Boolean, Map, Collection. */
	static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Map) {
			String sep = "";
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sep);
				write(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			String sep = "";
			sb.append('[');
			for (Object o : (Collection<?>) v) {
				sb.append(sep);
				write(sb, o);
				sep = ",";
			}
			sb.append(']');
		} else {
			String s = v.toString();
			sb.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		}
	}
}
