// Stand-in for the ClearPath alert service (https://alerts-api.example) that the app's
// com.tortator.iterislibrary.clearpath.Registration talks to. It keeps in memory the users it
// registers, their sessions, their push methods with schedules, and the deliveries added to each
// method; the templates (static data) and locations of each group are read from
// <data>/clearpath/<group>/static.json and locations.json.
//
// Wire protocol (bodies are JSON; every reply is JSON; ids are strings, message_id a number):
//   GET  /login/?username=U&password=P...      200 + Set-Cookie AUTH_MERIDIAN=<session>; Path=/
//                                              and username=U; Path=/ ; 401 on a wrong user/password
//   POST /template/{group}/user                register {username, password, full_name, organization,
//                                              group, timezone_id, template_id} -> 201 user;
//                                              409 when the name is taken, 400 on bad fields
//   POST /template/{group}/user/{id}           the user's trigger_methods, trigger_location1s and
//                                              parameter_selections replace the stored ones -> 200 user
//   GET  /template/{group}/                    {"templates": {id: {..., "parameters": {...}}}}
//   GET  /template/{group}/location/           [{"description", "location1s": {id: {id, description}}}]
//   GET  /user/                                {id: user} of the session's user; a user is {id, username,
//                                              full_name, organization, group, timezone_id, template_id,
//                                              trigger_methods, trigger_location1s, parameter_selections}
//   GET  /method/                              {jid: method} of the session's user; a method is {jid,
//                                              destination, method_proxy_id, token, schedules: {id: {...}}}
//   POST /method/                              {destination, method_proxy_id, token} -> 201 method
//   POST /method/{jid}/                        the sent "schedules" replace the stored ones; keys not yet
//                                              stored (new schedules) get fresh ids; each schedule is
//                                              stored with "id" = its key -> 200 method
//   GET  /method/{jid}/delivery/               {message_id: {message_id, message: {body}, creation_time}}
//                                              creation_time is UTC "yyyy-MM-dd HH:mm:ss"
//   POST /method/{jid}/delivery/               {"body": text}: the alert system adds a delivery -> 201
// All but login, registration and adding a delivery need the session cookie: 401 without one,
// 403 for another user's data.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class ClearPathService implements HttpHandler {

	private static final String SESSION_COOKIE = "AUTH_MERIDIAN";
	private static final String PROOF_COOKIE = "username";

	private final Path groupsDir;
	private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, Map<String, Object>> methods = new LinkedHashMap<>();
	private final Map<String, String> methodOwners = new HashMap<>();
	private final Map<String, Map<String, Object>> deliveries = new HashMap<>();
	private int nextId = 1;

	public ClearPathService(Path dataDir) {
		groupsDir = dataDir.resolve("clearpath");
	}

	/** Thrown to answer with a status code and an error message. */
	private static class Reply extends RuntimeException {
		final int status;

		Reply(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Object result;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean post = exchange.getRequestMethod().equals("POST");
			List<String> parts = new ArrayList<>();
			for (String part : exchange.getRequestURI().getPath().split("/")) {
				if (!part.isEmpty()) {
					parts.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
				}
			}
			String first = parts.isEmpty() ? "" : parts.get(0);
			if (first.equals("login") && parts.size() == 1 && !post) {
				result = login(exchange);
			} else if (first.equals("template") && parts.size() == 3 && parts.get(2).equals("user") && post) {
				status = 201;
				result = register(parts.get(1), body);
			} else if (first.equals("method") && parts.size() == 3 && parts.get(2).equals("delivery") && post) {
				status = 201;
				result = addDelivery(parts.get(1), body);
			} else {
				if (first.equals("method") && parts.size() == 1 && post) {
					status = 201;
				}
				result = route(parts, post, body, sessionUser(exchange));
			}
		} catch (Reply reply) {
			status = reply.status;
			result = Map.of("error", reply.getMessage());
		} catch (RuntimeException e) {
			status = 400;
			result = Map.of("error", String.valueOf(e.getMessage()));
		}
		byte[] bytes = Json.write(result).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Requests that need a signed-in user. */
	private Object route(List<String> parts, boolean post, String body, Map<String, Object> user) throws IOException {
		String first = parts.isEmpty() ? "" : parts.get(0);
		if (first.equals("template") && parts.size() >= 2) {
			String group = parts.get(1);
			if (!group.equals(user.get("group"))) {
				throw new Reply(403, "not a user of group " + group);
			}
			if (parts.size() == 2 && !post) {
				return groupData(group, "static.json");
			} else if (parts.size() == 3 && parts.get(2).equals("location") && !post) {
				return groupData(group, "locations.json");
			} else if (parts.size() == 4 && parts.get(2).equals("user") && post) {
				if (!parts.get(3).equals(user.get("id"))) {
					throw new Reply(403, "not this session's user");
				}
				Map<String, Object> sent = object(Json.read(body), "user");
				for (String key : new String[] {"trigger_methods", "trigger_location1s", "parameter_selections"}) {
					if (sent.containsKey(key)) {
						user.put(key, object(sent.get(key), key));
					}
				}
				return publicUser(user);
			}
		} else if (first.equals("user") && parts.size() == 1 && !post) {
			return Map.of((String) user.get("id"), publicUser(user));
		} else if (first.equals("method") && parts.size() == 1) {
			if (!post) {
				Map<String, Object> own = new LinkedHashMap<>();
				for (Map.Entry<String, Map<String, Object>> entry : methods.entrySet()) {
					if (methodOwners.get(entry.getKey()).equals(user.get("id"))) {
						own.put(entry.getKey(), entry.getValue());
					}
				}
				return own;
			}
			Map<String, Object> sent = object(Json.read(body), "method");
			if (!(sent.get("destination") instanceof String) || ((String) sent.get("destination")).isEmpty()) {
				throw new Reply(400, "destination missing");
			}
			String jid = String.valueOf(nextId++);
			Map<String, Object> method = new LinkedHashMap<>();
			method.put("jid", jid);
			method.put("destination", sent.get("destination"));
			method.put("method_proxy_id", sent.get("method_proxy_id"));
			method.put("token", sent.get("token"));
			method.put("schedules", new LinkedHashMap<String, Object>());
			methods.put(jid, method);
			methodOwners.put(jid, (String) user.get("id"));
			deliveries.put(jid, new LinkedHashMap<>());
			return method;
		} else if (first.equals("method") && parts.size() >= 2) {
			Map<String, Object> method = methods.get(parts.get(1));
			if (method == null) {
				throw new Reply(404, "no method " + parts.get(1));
			}
			if (!methodOwners.get(parts.get(1)).equals(user.get("id"))) {
				throw new Reply(403, "not this session's method");
			}
			if (parts.size() == 2 && post) {
				Map<String, Object> sent = object(object(Json.read(body), "method").get("schedules"), "schedules");
				Map<String, Object> stored = object(method.get("schedules"), "schedules");
				Map<String, Object> schedules = new LinkedHashMap<>();
				for (Map.Entry<String, Object> entry : sent.entrySet()) {
					String id = stored.containsKey(entry.getKey()) ? entry.getKey() : String.valueOf(nextId++);
					Map<String, Object> schedule = new LinkedHashMap<>(object(entry.getValue(), "schedule"));
					schedule.put("id", id);
					schedules.put(id, schedule);
				}
				method.put("schedules", schedules);
				return method;
			} else if (parts.size() == 3 && parts.get(2).equals("delivery") && !post) {
				return deliveries.get(parts.get(1));
			}
		}
		throw new Reply(404, "no such request");
	}

	private Object login(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		Map<String, Object> user = findUser(query.get("username"));
		if (user == null || !user.get("password").equals(query.get("password"))) {
			throw new Reply(401, "wrong user name or password");
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, (String) user.get("id"));
		exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
		exchange.getResponseHeaders().add("Set-Cookie", PROOF_COOKIE + "=" + user.get("username") + "; Path=/");
		return publicUser(user);
	}

	private Object register(String group, String body) throws IOException {
		Map<String, Object> sent = object(Json.read(body), "user");
		Object templates = object(groupData(group, "static.json"), "static data").get("templates");
		if (sent.containsKey("group") && !group.equals(sent.get("group"))) {
			throw new Reply(400, "group differs from the path");
		}
		if (!object(templates, "templates").containsKey(String.valueOf(sent.get("template_id")))) {
			throw new Reply(400, "no template " + sent.get("template_id") + " in group " + group);
		}
		for (String key : new String[] {"username", "password"}) {
			if (!(sent.get(key) instanceof String) || ((String) sent.get(key)).isEmpty()) {
				throw new Reply(400, key + " missing");
			}
		}
		if (findUser((String) sent.get("username")) != null) {
			throw new Reply(409, "user name taken");
		}
		Map<String, Object> user = new LinkedHashMap<>();
		user.put("id", String.valueOf(nextId++));
		for (String key : new String[] {"username", "password", "full_name", "organization", "timezone_id", "template_id"}) {
			user.put(key, sent.get(key));
		}
		user.put("group", group);
		user.put("trigger_methods", new LinkedHashMap<String, Object>());
		user.put("trigger_location1s", new LinkedHashMap<String, Object>());
		user.put("parameter_selections", new LinkedHashMap<String, Object>());
		users.put((String) user.get("id"), user);
		return publicUser(user);
	}

	private Object addDelivery(String jid, String body) {
		Map<String, Object> list = deliveries.get(jid);
		if (list == null) {
			throw new Reply(404, "no method " + jid);
		}
		Object text = object(Json.read(body), "delivery").get("body");
		if (!(text instanceof String)) {
			throw new Reply(400, "body missing");
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		int messageId = nextId++;
		Map<String, Object> delivery = new LinkedHashMap<>();
		delivery.put("message_id", messageId);
		delivery.put("message", Map.of("body", text));
		delivery.put("creation_time", format.format(new Date()));
		list.put(String.valueOf(messageId), delivery);
		return delivery;
	}

	private Map<String, Object> sessionUser(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.containsKey(pair[1])) {
					return users.get(sessions.get(pair[1]));
				}
			}
		}
		throw new Reply(401, "not signed in");
	}

	private Map<String, Object> findUser(String username) {
		for (Map<String, Object> user : users.values()) {
			if (user.get("username").equals(username)) {
				return user;
			}
		}
		return null;
	}

	private static Map<String, Object> publicUser(Map<String, Object> user) {
		Map<String, Object> copy = new LinkedHashMap<>(user);
		copy.remove("password");
		return copy;
	}

	private Object groupData(String group, String file) throws IOException {
		Path path = groupsDir.resolve(group).normalize();
		if (!path.getParent().equals(groupsDir.normalize()) || !Files.isRegularFile(path.resolve(file))) {
			throw new Reply(404, "no group " + group);
		}
		return Json.read(Files.readString(path.resolve(file)));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> object(Object value, String what) {
		if (!(value instanceof Map)) {
			throw new Reply(400, what + " is not a JSON object");
		}
		return (Map<String, Object>) value;
	}

	/** Minimal JSON: objects are LinkedHashMaps, arrays Lists, numbers BigDecimals. */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object read(String text) {
			Json json = new Json(text);
			Object value = json.value();
			json.space();
			if (json.i != text.length()) {
				throw new Reply(400, "bad JSON at " + json.i);
			}
			return value;
		}

		private void space() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private char next() {
			space();
			if (i >= s.length()) {
				throw new Reply(400, "bad JSON: unexpected end");
			}
			return s.charAt(i++);
		}

		private Object value() {
			char c = next();
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				space();
				if (i < s.length() && s.charAt(i) == '}') {
					i++;
					return map;
				}
				do {
					if (next() != '"') {
						throw new Reply(400, "bad JSON key at " + i);
					}
					String key = string();
					if (next() != ':') {
						throw new Reply(400, "bad JSON: ':' expected at " + i);
					}
					map.put(key, value());
					c = next();
				} while (c == ',');
				if (c != '}') {
					throw new Reply(400, "bad JSON: '}' expected at " + i);
				}
				return map;
			} else if (c == '[') {
				List<Object> list = new ArrayList<>();
				space();
				if (i < s.length() && s.charAt(i) == ']') {
					i++;
					return list;
				}
				do {
					list.add(value());
					c = next();
				} while (c == ',');
				if (c != ']') {
					throw new Reply(400, "bad JSON: ']' expected at " + i);
				}
				return list;
			} else if (c == '"') {
				return string();
			}
			int start = --i;
			while (i < s.length() && "{}[],:\" \t\r\n".indexOf(s.charAt(i)) < 0) {
				i++;
			}
			String word = s.substring(start, i);
			switch (word) {
				case "true": return Boolean.TRUE;
				case "false": return Boolean.FALSE;
				case "null": return null;
				default:
					try {
						return new BigDecimal(word);
					} catch (NumberFormatException e) {
						throw new Reply(400, "bad JSON value '" + word + "'");
					}
			}
		}

		/** Reads a string whose opening quote has been read. */
		private String string() {
			StringBuilder out = new StringBuilder();
			while (true) {
				char c = s.charAt(i++);
				if (c == '"') {
					return out.toString();
				} else if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
						case 'b': out.append('\b'); break;
						case 'f': out.append('\f'); break;
						case 'n': out.append('\n'); break;
						case 'r': out.append('\r'); break;
						case 't': out.append('\t'); break;
						case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
						default: out.append(e);
					}
				} else {
					out.append(c);
				}
			}
		}

		static String write(Object value) {
			StringBuilder out = new StringBuilder();
			write(value, out);
			return out.toString();
		}

		private static void write(Object value, StringBuilder out) {
			if (value instanceof Map) {
				out.append('{');
				String separator = "";
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
					out.append(separator);
					write(String.valueOf(entry.getKey()), out);
					out.append(':');
					write(entry.getValue(), out);
					separator = ",";
				}
				out.append('}');
			} else if (value instanceof List) {
				out.append('[');
				String separator = "";
				for (Object item : (List<?>) value) {
					out.append(separator);
					write(item, out);
					separator = ",";
				}
				out.append(']');
			} else if (value instanceof String) {
				out.append('"');
				for (char c : ((String) value).toCharArray()) {
					if (c == '"' || c == '\\') {
						out.append('\\').append(c);
					} else if (c < 0x20) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
				}
				out.append('"');
			} else {
				out.append(value);
			}
		}
	}
}
