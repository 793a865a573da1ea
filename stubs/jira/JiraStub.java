package jira;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A stand-in for JIRA's REST API v2 (/rest/api/2/...), for PrilaTix's tests and example: it is not JIRA.
 * JDK only (com.sun.net.httpserver and its own small JSON reader/writer). It loads its projects, issues, users,
 * fields... from a JSON data file (stubs/jira/data.json), checks Basic auth, computes every answer from that data
 * in JIRA's shapes (JQL included) and applies writes in memory.
 * By hand: java stubs/jira/JiraStub.java 8089 [stubs/jira/data.json]
 * In tests: JiraStub.start(0, path), port(), requests(), bodies(), stop().
 */
public class JiraStub {
  private static final String API = "/rest/api/2/";
  private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
  private static final Pattern REL = Pattern.compile("([-+]?)(\\d+)([wdhm])"), DUR = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*([wdhm])"),
      KEY = Pattern.compile("([A-Za-z][A-Za-z0-9_]*)-(\\d+)");
  private static final Set<String> OPS = Set.of("=", "!=", "~", "!~", ">", ">=", "<", "<="),
      EDITABLE = Set.of("summary", "description", "environment", "issuetype", "priority", "assignee", "reporter", "labels", "duedate",
          "fixVersions", "components", "timetracking");
  private static final Map<String, String> LISTS = Map.of("issuetype", "issuetypes", "status", "statuses", "priority", "priorities",
      "resolution", "resolutions");
  private static final String[] KEYS = {"watchCount", "votes", "displayName", "key", "name", "value", "id", "emailAddress"};
  private static final String EXPAND = "renderedFields,names,schema,operations,editmeta,changelog,versionedRepresentations";

  private final Map<String, Object> db;
  private final HttpServer server;
  private final String base;
  private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  private final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
  private final Map<String, Long> seqs = new HashMap<>();
  private String me;

  public static void main(String[] args) throws IOException {
    JiraStub stub = start(Integer.parseInt(args[0]), args.length > 1 ? Path.of(args[1]) : null);
    System.out.println("JIRA stand-in listening on " + stub.base + API);
  }

  /** Starts a stand-in on 127.0.0.1 (port 0: any free port) with the data of dataFile (null: stubs/jira/data.json). */
  public static JiraStub start(int port, Path dataFile) throws IOException {
    return new JiraStub(port, dataFile != null ? dataFile : Path.of("stubs", "jira", "data.json"));
  }

  private JiraStub(int port, Path dataFile) throws IOException {
    db = M(Json.parse(Files.readString(dataFile)));
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/", this::handle);
    server.start();
    base = "http://127.0.0.1:" + port();
  }

  public int port() { return server.getAddress().getPort(); }

  public void stop() { server.stop(0); }

  /** Each request received as "METHOD path?query" (query decoded), oldest first. */
  public List<String> requests() { return new ArrayList<>(requests); }

  /** The body of each request, in the order of requests(). */
  public List<String> bodies() { return new ArrayList<>(bodies); }

  private synchronized void handle(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath(), raw = ex.getRequestURI().getRawQuery();
    String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
    requests.add(method + " " + path + (raw == null ? "" : "?" + dec(raw)));
    bodies.add(body);
    Map<String, String> q = new HashMap<>();
    if (raw != null) for (String kv : raw.split("&")) {
      int e = kv.indexOf('=');
      q.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
    }
    int status = 200;
    Object out;
    try {
      me = login(ex.getRequestHeaders().getFirst("Authorization"));
      if (!path.startsWith(API)) throw fail(404, "null for uri: " + base + path);
      out = route(method, Arrays.stream(path.substring(API.length()).split("/")).map(JiraStub::dec).toArray(String[]::new), q, body);
      if (out instanceof Reply r) { status = r.status(); out = r.body(); }
    } catch (Fail f) {
      status = f.status;
      out = f.body;
    } catch (RuntimeException e) {
      status = 500;
      out = err(e.toString());
    }
    byte[] b = out == null ? new byte[0] : Json.write(out).getBytes(UTF_8);
    if (b.length > 0) ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
    ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
    ex.getResponseBody().write(b);
    ex.close();
  }

  private String login(String header) {
    if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
      try {
        String up = new String(Base64.getDecoder().decode(header.substring(6).trim()), UTF_8);
        int c = up.indexOf(':');
        if (c > 0 && up.substring(c + 1).equals(M(db.get("passwords")).get(up.substring(0, c)))) return up.substring(0, c);
      } catch (IllegalArgumentException e) {
        // not Base64: refused below
      }
    }
    throw fail(401, "You are not authenticated. Authentication required to perform this operation.");
  }

  private Object route(String m, String[] s, Map<String, String> q, String body) {
    int n = s.length;
    boolean get = m.equals("GET");
    switch (s[0]) {
      case "serverInfo":
        if (get && n == 1) {
          Map<String, Object> r = obj("baseUrl", base);
          r.putAll(M(db.get("serverInfo")));
          r.put("serverTime", now());
          return r;
        }
        break;
      case "myself": if (get && n == 1) return userJson(me, 2); break;
      case "configuration": if (get && n == 1) return db.get("configuration"); break;
      case "field":
        if (get && n == 1) return map(list("fields"), f -> {
          Map<String, Object> c = new LinkedHashMap<>(M(f));
          c.remove("options");
          c.putIfAbsent("key", c.get("id"));
          return c;
        });
        break;
      case "issuetype":
        if (get && n == 1) return map(list("issuetypes"), this::typeJson);
        if (get && n == 2) {
          Map<String, Object> t = named("issuetypes", s[1]);
          if (t == null) throw fail(404, "The issue type with id '" + s[1] + "' does not exist");
          return typeJson(t);
        }
        break;
      case "project": if (get && n <= 4) return projectRoute(s, q); break;
      case "search": if (n == 1 && (get || m.equals("POST"))) return search(get ? q : params(body)); break;
      case "issue": return issueRoute(m, s, q, body);
      case "user":
        if (get && n == 2 && s[1].equals("search")) return userSearch(q);
        if (get && n == 1) {
          if (user(q.get("username")) == null) throw fail(404, "The user named '" + q.get("username") + "' does not exist");
          return userJson(q.get("username"), 2);
        }
        break;
      case "groups": if (get && n == 2 && s[1].equals("picker")) return groupPicker(q); break;
      case "dashboard": if (get && n <= 2) return dashboards(s, q); break;
      case "workflow":
        if (get && n == 1) return list("workflows").stream()
            .filter(w -> q.get("workflowName") == null || q.get("workflowName").equals(M(w).get("name"))).collect(Collectors.toList());
        break;
      case "mypermissions": if (get && n == 1) return myPermissions(q); break;
      case "attachment": if (n == 2 && (get || m.equals("DELETE"))) return attachment(m, s[1]); break;
      default: break;
    }
    throw notFound(s);
  }

  // ---- reads

  private Object projectRoute(String[] s, Map<String, String> q) {
    Set<String> ex = split(q.get("expand"));
    if (s.length == 1) {
      List<Object> ps = list("projects");
      return map(ps.subList(0, Math.min(ps.size(), Math.max(0, intp(q.get("recent"), ps.size())))), p -> projectJson(M(p), ex, false));
    }
    Map<String, Object> p = project(s[1]);
    if (p == null) throw fail(404, "No project could be found with key '" + s[1] + "'.");
    if (s.length == 2) return projectJson(p, ex, true);
    if (!s[2].equals("role")) throw notFound(s);
    if (s.length == 3) return roles(p);
    Map<String, Object> role = named("roles", s[3]), members = M(p.get("roles"));
    if (role == null || !members.containsKey(S(role.get("name")))) throw fail(404, "Can not retrieve a role actor for a null project role.");
    List<Object> actors = new ArrayList<>();
    for (Object a : L(members.get(S(role.get("name"))))) {
      Map<String, Object> u = user(S(a));
      actors.add(obj("id", 10000 + actors.size() + 1, "displayName", u != null ? u.get("displayName") : a,
          "type", u != null ? "atlassian-user-role-actor" : "atlassian-group-role-actor", "name", u != null ? u.get("name") : a,
          "avatarUrl", base + "/secure/useravatar?size=xsmall&ownerId=" + (u != null ? u.get("key") : a)));
    }
    return obj("self", roleUrl(p, role), "name", role.get("name"), "id", role.get("id"), "description", role.get("description"), "actors", actors);
  }

  private Map<String, Object> projectJson(Map<String, Object> p, Set<String> ex, boolean full) {
    Object id = p.get("id");
    Map<String, Object> r = obj("expand", "description,lead,url,projectKeys", "self", base + API + "project/" + id, "id", id, "key", p.get("key"));
    if (full || ex.contains("description")) r.put("description", p.get("description"));
    if (full || ex.contains("lead")) r.put("lead", userJson(S(p.get("lead")), 0));
    if (full) {
      r.put("components", map(L(p.get("components")), this::componentJson));
      r.put("issueTypes", map(list("issuetypes"), this::typeJson));
    }
    if (full || ex.contains("url")) r.put("url", p.get("url"));
    if (full) {
      r.put("email", p.get("email"));
      r.put("assigneeType", p.get("assigneeType"));
      r.put("versions", map(L(p.get("versions")), v -> versionJson(p, v)));
      r.put("roles", roles(p));
    }
    r.put("name", p.get("name"));
    r.put("avatarUrls", avatars(base + "/secure/projectavatar?pid=" + id));
    if (full || ex.contains("projectkeys")) r.put("projectKeys", List.of(p.get("key")));
    Map<String, Object> cat = new LinkedHashMap<>(M(p.get("projectCategory")));
    if (!cat.isEmpty()) r.put("projectCategory", obj("self", base + API + "projectCategory/" + cat.get("id"), "id", cat.get("id"),
        "name", cat.get("name"), "description", cat.get("description")));
    r.put("projectTypeKey", p.get("projectTypeKey"));
    return r;
  }

  private Map<String, Object> roles(Map<String, Object> p) {
    Map<String, Object> r = new LinkedHashMap<>();
    for (String name : M(p.get("roles")).keySet()) r.put(name, roleUrl(p, named("roles", name)));
    return r;
  }

  private String roleUrl(Map<String, Object> p, Map<String, Object> role) {
    return base + API + "project/" + p.get("id") + "/role/" + role.get("id");
  }

  private Object search(Map<String, String> q) {
    Jql jql = new Jql(q.getOrDefault("jql", ""));
    List<Map<String, Object>> hits = new ArrayList<>();
    for (Object o : list("issues")) {
      Map<String, Object> r = issueJson(M(o));
      if (jql.where.test(r)) hits.add(r);
    }
    hits.sort(jql.order);
    int start = Math.max(0, intp(q.get("startAt"), 0)), max = intp(q.get("maxResults"), 50);
    max = max < 0 ? 50 : Math.min(max, 1000);
    List<Object> page = new ArrayList<>();
    for (long k = start; k < Math.min(hits.size(), (long) start + max); k++) page.add(shape(hits.get((int) k), q.get("fields"), q.get("expand")));
    return obj("expand", "schema,names", "startAt", start, "maxResults", max, "total", hits.size(), "issues", page);
  }

  private Map<String, String> params(String body) {
    Map<String, String> q = new HashMap<>();
    bodyMap(body).forEach((k, v) -> q.put(k, v instanceof List<?> l ? l.stream().map(JiraStub::S).collect(Collectors.joining(",")) : S(v)));
    return q;
  }

  /** An issue with all its fields, changelog and transitions; shape() cuts it down to the fields and expand asked. */
  private Map<String, Object> issueJson(Map<String, Object> i) {
    String id = S(i.get("id")), self = base + API + "issue/" + id;
    Map<String, Object> p = project(S(i.get("project"))), f = new LinkedHashMap<>();
    List<Map<String, Object>> subs = subtasks(S(i.get("key"))), family = new ArrayList<>(subs);
    family.add(0, i);
    Long spent = spent(i), est = lng(i.get("timeestimate")), orig = lng(i.get("timeoriginalestimate"));
    Long aSpent = sum(family, this::spent), aEst = sum(family, x -> lng(x.get("timeestimate"))), aOrig = sum(family, x -> lng(x.get("timeoriginalestimate")));
    List<Object> watchers = L(i.get("watchers")), voters = L(i.get("voters"));
    f.put("issuetype", typeJson(named("issuetypes", S(i.get("issuetype")))));
    if (i.get("parent") != null) f.put("parent", brief(issueOrNull(S(i.get("parent")))));
    f.put("timespent", spent);
    f.put("project", projectRef(p));
    f.put("fixVersions", refs(p, i, "fixVersions", "versions"));
    f.put("aggregatetimespent", aSpent);
    Map<String, Object> res = named("resolutions", S(i.get("resolution")));
    f.put("resolution", res == null ? null : obj("self", base + API + "resolution/" + res.get("id"), "id", res.get("id"),
        "description", res.get("description"), "name", res.get("name")));
    f.put("resolutiondate", i.get("resolutiondate"));
    f.put("workratio", orig != null && orig > 0 ? (spent == null ? 0 : spent * 100 / orig) : -1L);
    f.put("lastViewed", i.get("lastViewed"));
    f.put("watches", obj("self", self + "/watchers", "watchCount", watchers.size(), "isWatching", watchers.contains(me)));
    f.put("created", i.get("created"));
    f.put("priority", priorityJson(i.get("priority")));
    f.put("labels", L(i.get("labels")));
    f.put("timeestimate", est);
    f.put("aggregatetimeoriginalestimate", aOrig);
    f.put("assignee", userJson(S(i.get("assignee")), 0));
    f.put("updated", i.get("updated"));
    f.put("status", statusJson(i.get("status")));
    f.put("components", refs(p, i, "components", "components"));
    f.put("timeoriginalestimate", orig);
    f.put("description", i.get("description"));
    Map<String, Object> tt = new LinkedHashMap<>();
    if (orig != null) tt.put("originalEstimate", fmtDur(orig));
    if (est != null) tt.put("remainingEstimate", fmtDur(est));
    if (spent != null) tt.put("timeSpent", fmtDur(spent));
    if (orig != null) tt.put("originalEstimateSeconds", orig);
    if (est != null) tt.put("remainingEstimateSeconds", est);
    if (spent != null) tt.put("timeSpentSeconds", spent);
    f.put("timetracking", tt);
    f.put("attachment", map(L(i.get("attachments")), this::attachmentJson));
    f.put("aggregatetimeestimate", aEst);
    f.put("summary", i.get("summary"));
    f.put("creator", userJson(S(i.get("creator")), 0));
    f.put("subtasks", map(subs, this::brief));
    f.put("reporter", userJson(S(i.get("reporter")), 0));
    f.put("aggregateprogress", progress(aSpent, aEst));
    f.put("environment", i.get("environment"));
    f.put("duedate", i.get("duedate"));
    f.put("progress", progress(spent, est));
    List<Object> cs = map(L(i.get("comments")), c -> commentJson(i, c)), ws = map(L(i.get("worklogs")), w -> worklogJson(i, w));
    f.put("comment", obj("comments", cs, "maxResults", cs.size(), "total", cs.size(), "startAt", 0));
    f.put("votes", obj("self", self + "/votes", "votes", voters.size(), "hasVoted", voters.contains(me)));
    f.put("worklog", obj("startAt", 0, "maxResults", ws.size(), "total", ws.size(), "worklogs", ws));
    for (Object o : list("fields")) if (Boolean.TRUE.equals(M(o).get("custom"))) f.put(S(M(o).get("id")), customJson(M(o), i.get(S(M(o).get("id")))));
    List<Object> hs = map(L(i.get("changelog")), h -> obj("id", M(h).get("id"), "author", userJson(S(M(h).get("author")), 0),
        "created", M(h).get("created"), "items", M(h).get("items")));
    List<Object> ts = new ArrayList<>();
    for (Object o : list("transitions")) if (!S(M(o).get("to")).equals(i.get("status"))) ts.add(obj("id", M(o).get("id"), "name", M(o).get("name"),
        "to", statusJson(M(o).get("to")), "hasScreen", false, "isGlobal", true, "isInitial", false, "isConditional", false));
    return obj("expand", EXPAND, "id", id, "self", self, "key", i.get("key"), "fields", f,
        "changelog", obj("startAt", 0, "maxResults", hs.size(), "total", hs.size(), "histories", hs), "transitions", ts);
  }

  private Map<String, Object> shape(Map<String, Object> r, String fields, String expand) {
    Map<String, Object> c = new LinkedHashMap<>(r), f = new LinkedHashMap<>();
    M(r.get("fields")).forEach((k, v) -> { if (want(fields, k)) f.put(k, v); });
    c.put("fields", f);
    Set<String> ex = split(expand);
    if (!ex.contains("changelog")) c.remove("changelog");
    if (!ex.contains("transitions")) c.remove("transitions");
    return c;
  }

  private static boolean want(String fields, String k) {
    if (fields == null || fields.isBlank()) return true;
    boolean all = false, hit = false;
    for (String x : fields.split(",")) {
      x = x.trim();
      if (x.equals("*all") || x.equals("*navigable")) all = true;
      else if (x.startsWith("-") && x.substring(1).equalsIgnoreCase(k)) return false;
      else if (x.equalsIgnoreCase(k)) hit = true;
    }
    return all || hit;
  }

  private Map<String, Object> brief(Object o) {
    Map<String, Object> x = M(o);
    return obj("id", x.get("id"), "key", x.get("key"), "self", base + API + "issue/" + x.get("id"), "fields", obj("summary", x.get("summary"),
        "status", statusJson(x.get("status")), "priority", priorityJson(x.get("priority")), "issuetype", typeJson(named("issuetypes", S(x.get("issuetype"))))));
  }

  private Map<String, Object> typeJson(Object o) {
    Map<String, Object> t = M(o);
    return t.isEmpty() ? null : obj("self", base + API + "issuetype/" + t.get("id"), "id", t.get("id"), "description", t.get("description"),
        "iconUrl", base + "/secure/viewavatar?size=xsmall&avatarId=" + t.get("avatarId") + "&avatarType=issuetype", "name", t.get("name"),
        "subtask", t.get("subtask"), "avatarId", t.get("avatarId"));
  }

  private Map<String, Object> statusJson(Object name) {
    Map<String, Object> s = named("statuses", S(name));
    if (s == null) return null;
    Map<String, Object> cat = new LinkedHashMap<>(M(s.get("statusCategory")));
    cat.put("self", base + API + "statuscategory/" + cat.get("id"));
    return obj("self", base + API + "status/" + s.get("id"), "description", s.get("description"), "iconUrl", base + "/images/icons/statuses/generic.png",
        "name", s.get("name"), "id", s.get("id"), "statusCategory", cat);
  }

  private Map<String, Object> priorityJson(Object name) {
    Map<String, Object> p = named("priorities", S(name));
    return p == null ? null : obj("self", base + API + "priority/" + p.get("id"),
        "iconUrl", base + "/images/icons/priorities/" + S(p.get("name")).toLowerCase() + ".svg", "name", p.get("name"), "id", p.get("id"));
  }

  private Map<String, Object> projectRef(Map<String, Object> p) {
    return obj("self", base + API + "project/" + p.get("id"), "id", p.get("id"), "key", p.get("key"), "name", p.get("name"),
        "projectTypeKey", p.get("projectTypeKey"), "avatarUrls", avatars(base + "/secure/projectavatar?pid=" + p.get("id")));
  }

  private List<Object> refs(Map<String, Object> p, Map<String, Object> i, String field, String list) {
    List<Object> r = new ArrayList<>();
    for (Object n : L(i.get(field))) {
      Map<String, Object> x = find(L(p.get(list)), S(n), "name");
      if (x != null) r.add(list.equals("versions") ? versionJson(p, x) : componentJson(x));
    }
    return r;
  }

  private Map<String, Object> versionJson(Map<String, Object> p, Object o) {
    Map<String, Object> v = M(o), r = obj("self", base + API + "version/" + v.get("id"), "id", v.get("id"), "name", v.get("name"),
        "archived", v.get("archived"), "released", v.get("released"));
    if (v.get("releaseDate") != null) r.put("releaseDate", v.get("releaseDate"));
    r.put("projectId", Long.valueOf(S(p.get("id"))));
    return r;
  }

  private Map<String, Object> componentJson(Object o) {
    Map<String, Object> c = M(o);
    return obj("self", base + API + "component/" + c.get("id"), "id", c.get("id"), "name", c.get("name"), "description", c.get("description"),
        "isAssigneeTypeValid", false);
  }

  private Map<String, Object> commentJson(Map<String, Object> i, Object o) {
    Map<String, Object> c = M(o), r = obj("self", base + API + "issue/" + i.get("id") + "/comment/" + c.get("id"), "id", c.get("id"),
        "author", userJson(S(c.get("author")), 0), "body", c.get("body"),
        "renderedBody", "<p>" + S(c.get("body")).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</p>",
        "updateAuthor", userJson(S(c.get("updateAuthor")), 0), "created", c.get("created"), "updated", c.get("updated"));
    if (c.get("visibility") != null) r.put("visibility", c.get("visibility"));
    return r;
  }

  private Map<String, Object> worklogJson(Map<String, Object> i, Object o) {
    Map<String, Object> w = M(o), r = obj("self", base + API + "issue/" + i.get("id") + "/worklog/" + w.get("id"),
        "author", userJson(S(w.get("author")), 0), "updateAuthor", userJson(S(w.get("updateAuthor")), 0), "comment", w.get("comment"),
        "created", w.get("created"), "updated", w.get("updated"));
    if (w.get("visibility") != null) r.put("visibility", w.get("visibility"));
    r.putAll(obj("started", w.get("started"), "timeSpent", fmtDur(lng(w.get("timeSpentSeconds"))), "timeSpentSeconds", lng(w.get("timeSpentSeconds")),
        "id", w.get("id"), "issueId", i.get("id")));
    return r;
  }

  private Map<String, Object> attachmentJson(Object o) {
    Map<String, Object> a = M(o), r = obj("self", base + API + "attachment/" + a.get("id"), "id", a.get("id"), "filename", a.get("filename"),
        "author", userJson(S(a.get("author")), 0), "created", a.get("created"), "size", a.get("size"), "mimeType", a.get("mimeType"),
        "content", base + "/secure/attachment/" + a.get("id") + "/" + a.get("filename"));
    if (S(a.get("mimeType")).startsWith("image/")) r.put("thumbnail", base + "/secure/thumbnail/" + a.get("id") + "/_thumb_" + a.get("id") + ".png");
    return r;
  }

  private Object customJson(Map<String, Object> def, Object v) {
    if (v == null) return null;
    switch (ctype(def)) {
      case "select":
        Map<String, Object> o = find(L(def.get("options")), S(v), "value");
        return o == null ? null : obj("self", base + API + "customFieldOption/" + o.get("id"), "value", o.get("value"), "id", o.get("id"));
      case "multiuserpicker": return map(many(v), u -> userJson(S(u), 0));
      default: return v;
    }
  }

  private static Map<String, Object> progress(Long spent, Long est) {
    long s = spent == null ? 0 : spent, total = s + (est == null ? 0 : est);
    Map<String, Object> r = obj("progress", s, "total", total);
    if (total > 0) r.put("percent", s * 100 / total);
    return r;
  }

  /** level 0: the user as issues show it; 1: with locale (user/search); 2: with locale and groups (myself, user). */
  private Map<String, Object> userJson(String ref, int level) {
    Map<String, Object> u = user(ref);
    if (u == null) return null;
    Map<String, Object> r = obj("self", base + API + "user?username=" + u.get("name"), "key", u.get("key"), "name", u.get("name"),
        "emailAddress", u.get("emailAddress"), "avatarUrls", avatars(base + "/secure/useravatar?ownerId=" + u.get("key")),
        "displayName", u.get("displayName"), "active", u.get("active"), "timeZone", u.get("timeZone"));
    if (level > 0) r.put("locale", u.get("locale"));
    if (level > 1) r.put("groups", obj("size", L(u.get("groups")).size(),
        "items", map(L(u.get("groups")), g -> obj("name", g, "self", base + API + "group?groupname=" + g))));
    return r;
  }

  private static Map<String, Object> avatars(String url) {
    return obj("48x48", url, "24x24", url + "&size=small", "16x16", url + "&size=xsmall", "32x32", url + "&size=medium");
  }

  private Object userSearch(Map<String, String> q) {
    String s = q.getOrDefault("username", "").toLowerCase();
    boolean act = !"false".equalsIgnoreCase(q.get("includeActive")), inact = "true".equalsIgnoreCase(q.get("includeInactive"));
    List<Object> hits = new ArrayList<>();
    for (Object o : list("users")) {
      Map<String, Object> u = M(o);
      boolean matches = s.isEmpty() || s.equals(".") || Stream.of("name", "displayName", "emailAddress").map(k -> String.valueOf(u.get(k)).toLowerCase())
          .anyMatch(v -> v.startsWith(s) || v.contains(" " + s));
      if (matches && (Boolean.TRUE.equals(u.get("active")) ? act : inact)) hits.add(userJson(S(u.get("name")), 1));
    }
    return slice(hits, intp(q.get("startAt"), 0), intp(q.get("maxResults"), 50));
  }

  private Object groupPicker(Map<String, String> q) {
    String s = q.getOrDefault("query", "").toLowerCase();
    List<Object> hits = list("groups").stream().filter(g -> S(M(g).get("name")).toLowerCase().contains(s)).collect(Collectors.toList());
    List<Object> gs = map(slice(hits, 0, intp(q.get("maxResults"), 20)), g -> {
      String name = S(M(g).get("name"));
      int k = name.toLowerCase().indexOf(s);
      return obj("name", name, "html", s.isEmpty() ? name : name.substring(0, k) + "<b>" + name.substring(k, k + s.length()) + "</b>" + name.substring(k + s.length()),
          "labels", M(g).get("labels"));
    });
    return obj("header", "Showing " + gs.size() + " of " + hits.size() + " matching groups", "total", hits.size(), "groups", gs);
  }

  private Object dashboards(String[] s, Map<String, String> q) {
    Function<Object, Object> json = d -> obj("id", M(d).get("id"), "name", M(d).get("name"), "self", base + API + "dashboard/" + M(d).get("id"),
        "view", base + "/secure/Dashboard.jspa?selectPageId=" + M(d).get("id"));
    if (s.length == 2) {
      Map<String, Object> d = find(list("dashboards"), s[1], "id");
      if (d == null) throw fail(404, "The dashboard with id '" + s[1] + "' does not exist.");
      return json.apply(d);
    }
    String filter = q.get("filter");
    List<Object> hits = list("dashboards").stream().filter(d -> "favourite".equals(filter) ? L(M(d).get("favouriteOf")).contains(me)
        : !"my".equals(filter) || me.equals(M(d).get("owner"))).collect(Collectors.toList());
    int start = Math.max(0, intp(q.get("startAt"), 0)), max = Math.max(0, intp(q.get("maxResults"), 20));
    String more = base + API + "dashboard?" + (filter == null ? "" : "filter=" + filter + "&") + "maxResults=" + max + "&startAt=";
    Map<String, Object> r = obj("startAt", start, "maxResults", max, "total", hits.size());
    if (start > 0) r.put("prev", more + Math.max(0, start - max));
    if ((long) start + max < hits.size()) r.put("next", more + (start + max));
    r.put("dashboards", map(slice(hits, start, max), json));
    return r;
  }

  private Object myPermissions(Map<String, String> q) {
    for (String k : new String[]{"projectKey", "projectId"}) if (q.get(k) != null && project(q.get(k)) == null)
      throw fail(404, "No project could be found with " + (k.equals("projectKey") ? "key" : "id") + " '" + q.get(k) + "'.");
    for (String k : new String[]{"issueKey", "issueId"}) if (q.get(k) != null) issue(q.get(k));
    List<Object> mine = L(user(me).get("groups"));
    Map<String, Object> r = new LinkedHashMap<>();
    for (Object o : list("permissions")) {
      Map<String, Object> p = M(o), x = obj("id", p.get("id"), "key", p.get("key"), "name", p.get("name"), "type", p.get("type"),
          "description", p.get("description"), "havePermission", L(p.get("groups")).stream().anyMatch(mine::contains));
      if (p.containsKey("deprecatedKey")) x.put("deprecatedKey", p.get("deprecatedKey"));
      r.put(S(p.get("key")), x);
    }
    return obj("permissions", r);
  }

  private Object attachment(String m, String id) {
    for (Object o : list("issues")) {
      List<Object> as = sub(M(o), "attachments");
      Map<String, Object> a = find(as, id, "id");
      if (a == null) continue;
      if (m.equals("GET")) return attachmentJson(a);
      as.remove(a);
      return new Reply(204, null);
    }
    throw fail(404, "The attachment with id '" + id + "' does not exist");
  }

  // ---- issues and writes

  private Object issueRoute(String m, String[] s, Map<String, String> q, String body) {
    int n = s.length;
    if (n == 1) {
      if (m.equals("POST")) return create(bodyMap(body));
      throw notFound(s);
    }
    Map<String, Object> i = issue(s[1]);
    if (n == 2) switch (m) {
      case "GET": return shape(issueJson(i), q.get("fields"), q.get("expand"));
      case "PUT": update(i, bodyMap(body)); return new Reply(204, null);
      case "DELETE":
        List<Map<String, Object>> subs = subtasks(S(i.get("key")));
        if (!subs.isEmpty() && !"true".equals(q.get("deleteSubtasks"))) throw fail(400, "The issue '" + i.get("key")
            + "' has subtasks.  You must specify the 'deleteSubtasks' parameter to delete this issue with subtasks.");
        list("issues").removeIf(x -> x == i || subs.contains(x));
        return new Reply(204, null);
      default: throw notFound(s);
    }
    String sub = s[2], item = n > 3 ? s[3] : null;
    if (n > 4 || n == 4 && !sub.equals("comment") && !sub.equals("worklog")) throw notFound(s);
    switch (sub) {
      case "comment": return comment(m, i, item, q, body);
      case "worklog": return worklog(m, i, item, q, body);
      case "transitions": if (m.equals("GET")) return obj("expand", "transitions", "transitions", issueJson(i).get("transitions")); break;
      case "votes": {
        List<Object> vs = sub(i, "voters");
        if (m.equals("GET")) return obj("self", base + API + "issue/" + i.get("key") + "/votes", "votes", vs.size(), "hasVoted", vs.contains(me),
            "voters", map(vs, v -> userJson(S(v), 0)));
        if (m.equals("POST") && me.equals(i.get("reporter"))) throw fail(404, "You cannot vote for an issue you have reported.");
        if (m.equals("POST") && !vs.contains(me)) vs.add(me);
        if (m.equals("DELETE")) vs.remove(me);
        if (m.equals("POST") || m.equals("DELETE")) return new Reply(204, null);
        break;
      }
      case "watchers": {
        List<Object> ws = sub(i, "watchers");
        if (m.equals("GET")) return obj("self", base + API + "issue/" + i.get("key") + "/watchers", "isWatching", ws.contains(me),
            "watchCount", ws.size(), "watchers", map(ws, w -> userJson(S(w), 0)));
        if (!m.equals("POST") && !m.equals("DELETE")) break;
        String who = m.equals("POST") ? body.isBlank() ? me : S(parse(body)) : q.getOrDefault("username", me);
        Map<String, Object> u = user(who);
        if (u == null) throw fail(404, "The user \"" + who + "\" does not exist");
        if (m.equals("DELETE")) ws.remove(u.get("name"));
        else if (!ws.contains(u.get("name"))) ws.add(u.get("name"));
        return new Reply(204, null);
      }
      default: break;
    }
    throw notFound(s);
  }

  private Object create(Map<String, Object> in) {
    Map<String, Object> i = new LinkedHashMap<>();
    Map<String, String> errs = apply(i, M(in.get("fields")), M(in.get("update")), true);
    if (i.get("project") == null) errs.putIfAbsent("project", "project is required");
    if (i.get("issuetype") == null) errs.putIfAbsent("issuetype", "issue type is required");
    if (i.get("summary") == null) errs.putIfAbsent("summary", "You must specify a summary of the issue.");
    Map<String, Object> type = named("issuetypes", S(i.get("issuetype")));
    if (type != null && Boolean.TRUE.equals(type.get("subtask")) && i.get("parent") == null)
      errs.putIfAbsent("parent", "Issue type is a sub-task but parent issue key or id not specified.");
    if (!errs.isEmpty()) throw new Fail(400, errors(errs));
    String pkey = S(i.get("project")), now = now(), key = pkey + "-" + next("key:" + pkey, 1, list("issues").stream().map(o -> S(M(o).get("key")))
        .filter(k -> k.startsWith(pkey + "-")).map(k -> k.substring(pkey.length() + 1)));
    Map<String, Object> stored = obj("id", next("issues", 10001, list("issues").stream().map(o -> S(M(o).get("id")))), "key", key);
    stored.putAll(i);
    Map<String, Object> dflt = list("priorities").stream().map(JiraStub::M).filter(x -> Boolean.TRUE.equals(x.get("default"))).findFirst().orElse(null);
    stored.putIfAbsent("priority", dflt == null ? null : dflt.get("name"));
    stored.put("status", M(list("statuses").get(0)).get("name"));
    stored.put("resolution", null);
    stored.putIfAbsent("reporter", me);
    stored.put("creator", me);
    stored.put("created", now);
    stored.put("updated", now);
    stored.put("watchers", new ArrayList<>(List.of(me)));
    list("issues").add(stored);
    return new Reply(201, obj("id", stored.get("id"), "key", key, "self", base + API + "issue/" + stored.get("id")));
  }

  private void update(Map<String, Object> i, Map<String, Object> in) {
    Map<String, Object> c = new LinkedHashMap<>(i);
    Map<String, String> errs = apply(c, M(in.get("fields")), M(in.get("update")), false);
    if (!errs.isEmpty()) throw new Fail(400, errors(errs));
    List<Object> items = new ArrayList<>();
    for (String k : c.keySet()) if (!k.equals("comments") && !Objects.equals(i.get(k), c.get(k)))
      items.add(obj("field", k, "fieldtype", k.startsWith("customfield_") ? "custom" : "jira", "from", null, "fromString", text(i.get(k)),
          "to", null, "toString", text(c.get(k))));
    i.putAll(c);
    touch(i, items);
  }

  private void touch(Map<String, Object> i, List<Object> items) {
    String now = now();
    if (!items.isEmpty()) sub(i, "changelog").add(obj("id", next("changelog", 10400, ids("changelog")), "author", me, "created", now, "items", items));
    i.put("updated", now);
  }

  /** Applies the "fields" and "update" parts of a create or edit to i; returns JIRA's field errors. */
  private Map<String, String> apply(Map<String, Object> i, Map<String, Object> fields, Map<String, Object> update, boolean create) {
    Map<String, String> errs = new LinkedHashMap<>();
    List<String> keys = new ArrayList<>(fields.keySet());
    keys.sort(Comparator.comparing((String k) -> !k.equalsIgnoreCase("project")));
    for (String k : keys) {
      String f = editable(k, create), e = f == null ? cannotSet(k) : set(i, f, fields.get(k));
      if (e != null) errs.put(f == null ? k : f, e);
    }
    for (Map.Entry<String, Object> u : update.entrySet()) {
      String f = editable(u.getKey(), create);
      for (Object o : L(u.getValue())) for (Map.Entry<String, Object> op : M(o).entrySet()) {
        String e, verb = op.getKey();
        if (u.getKey().equalsIgnoreCase("comment") && verb.equals("add")) e = addComment(i, M(op.getValue()));
        else if (f == null) e = cannotSet(u.getKey());
        else if (verb.equals("set")) e = set(i, f, op.getValue());
        else if (!(verb.equals("add") || verb.equals("remove")) || !isList(f)) e = "Operation '" + verb + "' is not supported by the field '" + f + "'.";
        else {
          List<Object> l = new ArrayList<>(L(i.get(f)));
          String r = ref(op.getValue(), "name", "value", "key", "id");
          if (verb.equals("add")) l.add(op.getValue());
          else l.removeIf(x -> S(x).equalsIgnoreCase(r));
          e = set(i, f, l);
        }
        if (e != null) errs.put(f == null ? u.getKey() : f, e);
      }
    }
    return errs;
  }

  private String editable(String k, boolean create) {
    Map<String, Object> d = fieldDef(k);
    String id = S(d.get("id"));
    return id != null && (EDITABLE.contains(id) || Boolean.TRUE.equals(d.get("custom")) || create && (id.equals("project") || id.equals("parent"))) ? id : null;
  }

  private static String cannotSet(String k) {
    return "Field '" + k + "' cannot be set. It is not on the appropriate screen, or unknown.";
  }

  private boolean isList(String f) {
    return "array".equals(M(fieldDef(f).get("schema")).get("type"));
  }

  /** Sets field f of issue i from a REST value; returns JIRA's error for a bad value. */
  private String set(Map<String, Object> i, String f, Object v) {
    switch (f) {
      case "summary":
        if (v == null || S(v).isBlank()) return "You must specify a summary of the issue.";
        if (S(v).length() > 255) return "Summary must be less than 255 characters.";
        i.put(f, S(v));
        return null;
      case "description": case "environment":
        i.put(f, S(v));
        return null;
      case "project": {
        Map<String, Object> p = project(ref(v, "key", "id"));
        if (p == null) return "valid project is required";
        i.put(f, p.get("key"));
        return null;
      }
      case "issuetype": case "priority": {
        Map<String, Object> x = named(LISTS.get(f), ref(v, "name", "id"));
        if (x == null) return f.equals("priority") ? "The priority selected is invalid." : "valid issue type is required";
        i.put(f, x.get("name"));
        return null;
      }
      case "assignee": case "reporter": {
        String r = ref(v, "name", "key", "emailAddress", "displayName");
        Map<String, Object> u = user(r);
        if (r != null && u == null) return "User '" + r + "' does not exist.";
        if (u != null && f.equals("assignee") && !Boolean.TRUE.equals(u.get("active"))) return "User '" + r + "' cannot be assigned issues.";
        i.put(f, u == null ? null : u.get("name"));
        return null;
      }
      case "labels": {
        List<Object> l = new ArrayList<>();
        for (Object x : many(v)) {
          if (S(x).contains(" ")) return "The label '" + x + "' contains spaces which is invalid.";
          if (!l.contains(S(x))) l.add(S(x));
        }
        i.put(f, l);
        return null;
      }
      case "fixVersions": case "components": {
        List<Object> l = new ArrayList<>(), known = L(M(project(S(i.get("project")))).get(f.equals("components") ? "components" : "versions"));
        for (Object x : many(v)) {
          Map<String, Object> m = find(known, ref(x, "name", "id"), "name");
          if (m == null) return (f.equals("components") ? "Component" : "Version") + " name '" + ref(x, "name", "id") + "' is not valid";
          if (!l.contains(m.get("name"))) l.add(m.get("name"));
        }
        i.put(f, l);
        return null;
      }
      case "duedate":
        try {
          i.put(f, v == null || S(v).isEmpty() ? null : LocalDate.parse(S(v).substring(0, Math.min(10, S(v).length()))).toString());
          return null;
        } catch (DateTimeException e) {
          return "Error parsing date string: " + v;
        }
      case "parent": {
        Map<String, Object> x = issueOrNull(ref(v, "key", "id"));
        if (x == null) return "Could not find issue by id or key.";
        i.put(f, x.get("key"));
        return null;
      }
      case "timetracking": {
        Long o = dur(ref(v, "originalEstimate")), r = dur(ref(v, "remainingEstimate"));
        if (o != null && o < 0 || r != null && r < 0) return "Invalid time duration entered.";
        if (o != null) i.put("timeoriginalestimate", o);
        if (r != null || o != null && i.get("timeestimate") == null) i.put("timeestimate", r != null ? r : o);
        return null;
      }
      default:
        return setCustom(i, f, v);
    }
  }

  private String setCustom(Map<String, Object> i, String f, Object v) {
    Map<String, Object> def = fieldDef(f);
    Object value = v;
    if (v != null) switch (ctype(def)) {
      case "float":
        value = num(S(v));
        if (value == null) return "Operation value must be a number";
        break;
      case "select": {
        Map<String, Object> o = find(L(def.get("options")), ref(v, "value", "id"), "value");
        if (o == null) return "Option value '" + ref(v, "value", "id") + "' is not valid";
        value = o.get("value");
        break;
      }
      case "multiuserpicker": {
        List<Object> l = new ArrayList<>();
        for (Object x : many(v)) {
          Map<String, Object> u = user(ref(x, "name", "key", "emailAddress", "displayName"));
          if (u == null) return "The user '" + ref(x, "name", "key") + "' does not exist.";
          if (!l.contains(u.get("name"))) l.add(u.get("name"));
        }
        value = l;
        break;
      }
      default: break;
    }
    i.put(f, value);
    return null;
  }

  private String addComment(Map<String, Object> i, Map<String, Object> in) {
    if (in.get("body") == null || S(in.get("body")).isBlank()) return "Comment body can not be empty!";
    String now = now();
    Map<String, Object> c = obj("id", next("comments", 10100, ids("comments")), "author", me, "updateAuthor", me, "body", S(in.get("body")),
        "created", now, "updated", now);
    if (in.get("visibility") != null) c.put("visibility", in.get("visibility"));
    List<Object> l = new ArrayList<>(L(i.get("comments")));
    l.add(c);
    i.put("comments", l);
    return null;
  }

  private Object comment(String m, Map<String, Object> i, String id, Map<String, String> q, String body) {
    if (id == null) {
      if (m.equals("GET")) return paged(L(i.get("comments")), q, "comments", c -> commentJson(i, c));
      if (!m.equals("POST")) throw notFound(new String[]{"issue", S(i.get("id")), "comment"});
      String e = addComment(i, bodyMap(body));
      if (e != null) throw new Fail(400, errors(Map.of("comment", e)));
      touch(i, List.of());
      List<Object> cs = L(i.get("comments"));
      return new Reply(201, commentJson(i, cs.get(cs.size() - 1)));
    }
    List<Object> cs = sub(i, "comments");
    Map<String, Object> c = find(cs, id, "id");
    if (c == null) throw fail(404, "Can not find a comment for the id: " + id + ".");
    switch (m) {
      case "GET": return commentJson(i, c);
      case "PUT": {
        Map<String, Object> in = bodyMap(body);
        if (in.containsKey("body") && (in.get("body") == null || S(in.get("body")).isBlank()))
          throw new Fail(400, errors(Map.of("comment", "Comment body can not be empty!")));
        if (in.containsKey("body")) c.put("body", S(in.get("body")));
        if (in.containsKey("visibility")) c.put("visibility", in.get("visibility"));
        c.put("updateAuthor", me);
        c.put("updated", now());
        touch(i, List.of());
        return commentJson(i, c);
      }
      case "DELETE":
        cs.remove(c);
        touch(i, List.of());
        return new Reply(204, null);
      default: throw notFound(new String[]{"issue", S(i.get("id")), "comment", id});
    }
  }

  private Object worklog(String m, Map<String, Object> i, String id, Map<String, String> q, String body) {
    List<Object> ws = sub(i, "worklogs");
    boolean adjust = !"leave".equals(q.get("adjustEstimate"));
    if (id == null) {
      if (m.equals("GET")) return paged(ws, q, "worklogs", w -> worklogJson(i, w));
      if (!m.equals("POST")) throw notFound(new String[]{"issue", S(i.get("id")), "worklog"});
      Map<String, Object> w = new LinkedHashMap<>();
      fillWorklog(w, bodyMap(body));
      w.put("id", next("worklogs", 10200, ids("worklogs")));
      ws.add(w);
      if (adjust) estimate(i, lng(w.get("timeSpentSeconds")));
      touch(i, List.of());
      return new Reply(201, worklogJson(i, w));
    }
    Map<String, Object> w = find(ws, id, "id");
    if (w == null) throw fail(404, "Cannot find worklog with id: '" + id + "'.");
    long before = lng(w.get("timeSpentSeconds"));
    switch (m) {
      case "GET": return worklogJson(i, w);
      case "PUT":
        fillWorklog(w, bodyMap(body));
        if (adjust) estimate(i, lng(w.get("timeSpentSeconds")) - before);
        touch(i, List.of());
        return worklogJson(i, w);
      case "DELETE":
        ws.remove(w);
        if (adjust) estimate(i, -before);
        touch(i, List.of());
        return new Reply(204, null);
      default: throw notFound(new String[]{"issue", S(i.get("id")), "worklog", id});
    }
  }

  private void fillWorklog(Map<String, Object> w, Map<String, Object> in) {
    Map<String, String> errs = new LinkedHashMap<>();
    Double given = num(S(in.get("timeSpentSeconds")));
    Long secs = given != null ? Long.valueOf(given.longValue()) : in.get("timeSpent") != null ? dur(S(in.get("timeSpent"))) : lng(w.get("timeSpentSeconds"));
    if (secs == null || secs <= 0) errs.put("timeLogged", "You must indicate the time spent working.");
    String started = in.containsKey("started") ? S(in.get("started")) : w.containsKey("started") ? S(w.get("started")) : now();
    Long at = millis(started);
    if (at == null) errs.put("startDate", "Invalid start date: '" + started + "'.");
    if (!errs.isEmpty()) throw new Fail(400, errors(errs));
    String now = now();
    w.put("timeSpentSeconds", secs);
    w.put("started", TS.format(Instant.ofEpochMilli(at).atOffset(ZoneOffset.UTC)));
    if (in.containsKey("comment")) w.put("comment", S(in.get("comment")));
    if (in.containsKey("visibility")) w.put("visibility", in.get("visibility"));
    w.putIfAbsent("author", me);
    w.put("updateAuthor", me);
    w.putIfAbsent("created", now);
    w.put("updated", now);
  }

  private static void estimate(Map<String, Object> i, long spent) {
    Long est = lng(i.get("timeestimate"));
    if (est != null) i.put("timeestimate", Math.max(0, est - spent));
  }

  private Object paged(List<Object> all, Map<String, String> q, String name, Function<Object, Object> json) {
    int start = Math.max(0, intp(q.get("startAt"), 0)), max = intp(q.get("maxResults"), Math.max(all.size(), 1));
    return obj("startAt", start, "maxResults", max, "total", all.size(), name, map(slice(all, start, max), json));
  }

  // ---- JQL

  /** A JQL query: the filter over rendered issues, and the order. */
  private final class Jql {
    private final List<String[]> t = new ArrayList<>();
    private int p;
    Predicate<Map<String, Object>> where = r -> true;
    Comparator<Map<String, Object>> order = (a, b) -> 0;

    Jql(String src) {
      int n = src.length();
      for (int i = 0; i < n; ) {
        char c = src.charAt(i);
        if (Character.isWhitespace(c)) i++;
        else if (c == '"' || c == '\'') {
          StringBuilder b = new StringBuilder();
          int j = i + 1;
          for (; j < n && src.charAt(j) != c; j++) b.append(src.charAt(j) == '\\' && j + 1 < n ? src.charAt(++j) : src.charAt(j));
          if (j >= n) throw error("The quoted string '" + b + "' has not been completed. (line 1, character " + (i + 1) + ")");
          t.add(new String[]{b.toString(), "s"});
          i = j + 1;
        } else if ("(),=!<>~".indexOf(c) >= 0) {
          int j = i + 1 < n && "!<>".indexOf(c) >= 0 && "=~".indexOf(src.charAt(i + 1)) >= 0 ? i + 2 : i + 1;
          t.add(new String[]{src.substring(i, j), "p"});
          i = j;
        } else {
          int j = i;
          while (j < n && !Character.isWhitespace(src.charAt(j)) && "(),=!<>~\"'".indexOf(src.charAt(j)) < 0) j++;
          t.add(new String[]{src.substring(i, j), "w"});
          i = j;
        }
      }
      if (!t.isEmpty() && !is("ORDER")) where = or();
      if (eat("ORDER")) {
        need("BY");
        order = sort();
      }
      if (p < t.size()) throw error("Expecting either 'OR' or 'AND' but got '" + t.get(p)[0] + "'.");
    }

    private Fail error(String msg) { return fail(400, "Error in the JQL Query: " + msg); }

    private boolean is(String k) { return p < t.size() && !t.get(p)[1].equals("s") && t.get(p)[0].equalsIgnoreCase(k); }

    private boolean eat(String k) {
      if (!is(k)) return false;
      p++;
      return true;
    }

    private void need(String k) {
      if (!eat(k)) throw error("Expecting '" + k + "' but got " + (p < t.size() ? "'" + t.get(p)[0] + "'." : "the end of the query."));
    }

    private String[] take(String what) {
      if (p >= t.size()) throw error("Expecting " + what + " but reached the end of the query.");
      return t.get(p++);
    }

    private Predicate<Map<String, Object>> or() {
      Predicate<Map<String, Object>> a = and();
      while (eat("OR") || eat("||")) a = a.or(and());
      return a;
    }

    private Predicate<Map<String, Object>> and() {
      Predicate<Map<String, Object>> a = not();
      while (eat("AND") || eat("&&")) a = a.and(not());
      return a;
    }

    private Predicate<Map<String, Object>> not() {
      if (eat("NOT") || eat("!")) return not().negate();
      if (eat("(")) {
        Predicate<Map<String, Object>> a = or();
        need(")");
        return a;
      }
      return clause();
    }

    private Predicate<Map<String, Object>> clause() {
      String[] tok = take("a field name");
      String name = tok[0];
      if (tok[1].equals("p")) throw error("Expecting a field name but got '" + name + "'.");
      String f = field(name), op;
      if (eat("IS")) {
        boolean neg = eat("NOT");
        if (!eat("EMPTY") && !eat("NULL")) throw error("Expecting 'EMPTY' or 'NULL' after '" + name + " IS'.");
        Predicate<Map<String, Object>> e = r -> vals(r, f).isEmpty();
        return neg ? e.negate() : e;
      }
      if (eat("NOT")) {
        need("IN");
        op = "NOT IN";
      } else if (eat("IN")) op = "IN";
      else if (p < t.size() && t.get(p)[1].equals("p") && OPS.contains(t.get(p)[0])) op = t.get(p++)[0];
      else throw error("Expecting operator but got " + (p < t.size() ? "'" + t.get(p)[0] + "'" : "the end of the query")
          + ". The valid operators are '=', '!=', '<', '>', '<=', '>=', '~', '!~', 'IN', 'NOT IN', 'IS' and 'IS NOT'.");
      List<String> lits = new ArrayList<>();
      if (op.endsWith("IN")) {
        need("(");
        do lits.add(literal(f, name, op)); while (eat(","));
        need(")");
      } else lits.add(literal(f, name, op));
      String l0 = lits.get(0);
      return r -> {
        List<String> vs = vals(r, f);
        switch (op) {
          case "=": case "IN": return lits.stream().anyMatch(l -> l == null ? vs.isEmpty() : vs.stream().anyMatch(v -> same(f, v, l)));
          case "!=": case "NOT IN": return !vs.isEmpty() && lits.stream().noneMatch(l -> l != null && vs.stream().anyMatch(v -> same(f, v, l)));
          case "~": return l0 == null ? vs.isEmpty() : vs.stream().anyMatch(v -> contains(v, l0));
          case "!~": return l0 == null ? !vs.isEmpty() : vs.stream().noneMatch(v -> contains(v, l0));
          default: return l0 != null && vs.stream().anyMatch(v -> {
            Integer c = cmp(f, v, l0);
            return c != null && (op.equals(">") ? c > 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c <= 0);
          });
        }
      };
    }

    private String literal(String f, String name, String op) {
      String[] tok = take("a value");
      String v = tok[0];
      if (tok[1].equals("p")) throw error("Expecting a value but got '" + v + "'.");
      if (tok[1].equals("w")) {
        if (v.equalsIgnoreCase("EMPTY") || v.equalsIgnoreCase("NULL")) return null;
        if (eat("(")) {
          while (p < t.size() && !is(")")) p++;
          need(")");
          return function(v);
        }
      }
      if (f.equals("resolution") && v.equalsIgnoreCase("Unresolved")) return null;
      if (kind(f) == 'd' && millis(v) == null) throw fail(400, "Date value '" + v + "' for field '" + name + "' is invalid. Valid formats include: "
          + "'yyyy/MM/dd HH:mm', 'yyyy-MM-dd HH:mm', 'yyyy/MM/dd', 'yyyy-MM-dd', or a period format e.g. '-5d', '4w 2d'.");
      boolean known = !LISTS.containsKey(f) && !f.equals("project") || (f.equals("project") ? project(v) != null : named(LISTS.get(f), v) != null);
      if ((op.equals("=") || op.equals("!=") || op.endsWith("IN")) && !known) throw fail(400, "The value '" + v + "' does not exist for the field '" + name + "'.");
      return v;
    }

    private String function(String name) {
      LocalDate today = LocalDate.now(ZoneOffset.UTC);
      switch (name.toLowerCase()) {
        case "now": return now();
        case "startofday": return TS.format(today.atStartOfDay().atOffset(ZoneOffset.UTC));
        case "endofday": return TS.format(today.atTime(23, 59, 59, 999_000_000).atOffset(ZoneOffset.UTC));
        case "currentuser": return me;
        default: throw fail(400, "Unable to find JQL function '" + name + "()'.");
      }
    }

    private Comparator<Map<String, Object>> sort() {
      Comparator<Map<String, Object>> c = (a, b) -> 0;
      do {
        String f = field(take("a field name after 'ORDER BY'")[0]);
        Comparator<Map<String, Object>> one = (a, b) -> order(f, a, b);
        if (eat("DESC")) one = one.reversed();
        else eat("ASC");
        c = c.thenComparing(one);
      } while (eat(","));
      return c;
    }

    private int order(String f, Map<String, Object> a, Map<String, Object> b) {
      List<String> va = vals(a, f), vb = vals(b, f);
      String x = va.isEmpty() ? null : va.get(0), y = vb.isEmpty() ? null : vb.get(0);
      if (x == null || y == null) return x == null ? (y == null ? 0 : 1) : -1;
      if (LISTS.containsKey(f)) {
        List<Object> l = list(LISTS.get(f));
        int c = Integer.compare(l.indexOf(named(LISTS.get(f), x)), l.indexOf(named(LISTS.get(f), y)));
        return f.equals("priority") ? -c : c;
      }
      Integer c = cmp(f, x, y);
      return c == null ? x.compareToIgnoreCase(y) : c;
    }

    private boolean same(String f, String v, String l) {
      char k = kind(f);
      if (k == 'd') return Objects.equals(millis(v), millis(l)) && millis(v) != null;
      if (k == 'n') return num(v) != null && num(v).equals(num(l));
      return v.equalsIgnoreCase(l);
    }

    private Integer cmp(String f, String v, String l) {
      char k = kind(f);
      if (k == 'd') {
        Long a = millis(v), b = millis(l);
        return a == null || b == null ? null : a.compareTo(b);
      }
      Double a = num(v), b = num(l);
      if (a != null && b != null) return a.compareTo(b);
      if (k == 'n') return null;
      Matcher x = KEY.matcher(v), y = KEY.matcher(l);
      if (f.equals("issuekey")) return x.matches() && y.matches() && x.group(1).equalsIgnoreCase(y.group(1))
          ? Long.compare(Long.parseLong(x.group(2)), Long.parseLong(y.group(2))) : null;
      return v.compareToIgnoreCase(l);
    }

    private boolean contains(String v, String term) {
      String s = v.toLowerCase();
      return Arrays.stream(term.toLowerCase().replaceAll("[*?]", "").split("\\s+")).allMatch(s::contains);
    }

    private char kind(String f) {
      Object type = M(fieldDef(f).get("schema")).get("type");
      return "date".equals(type) || "datetime".equals(type) ? 'd' : "number".equals(type) || f.equals("watches") || f.equals("votes") ? 'n' : 's';
    }
  }

  /** The field id a JQL name stands for (id, name or clause name); 400 for an unknown field. */
  private String field(String name) {
    if (name.equalsIgnoreCase("text")) return "text";
    for (Object o : list("fields")) {
      Map<String, Object> d = M(o);
      if (name.equalsIgnoreCase(S(d.get("id"))) || name.equalsIgnoreCase(S(d.get("name")))
          || L(d.get("clauseNames")).stream().anyMatch(c -> name.equalsIgnoreCase(S(c)))) return S(d.get("id"));
    }
    throw fail(400, "Field '" + name + "' does not exist or you do not have permission to view it.");
  }

  /** The values a JQL clause on field f compares against, taken from the rendered issue r. */
  private static List<String> vals(Map<String, Object> r, String f) {
    List<String> out = new ArrayList<>();
    Map<String, Object> fs = M(r.get("fields"));
    if (f.equals("issuekey")) {
      out.add(S(r.get("key")));
      out.add(S(r.get("id")));
    } else if (f.equals("text")) for (String k : new String[]{"summary", "description", "environment", "comment"}) flat(fs.get(k), out);
    else flat(fs.get(f), out);
    return out;
  }

  private static void flat(Object v, List<String> out) {
    if (v instanceof List<?> l) l.forEach(x -> flat(x, out));
    else if (v instanceof Map<?, ?> m) {
      Object items = m.containsKey("comments") ? m.get("comments") : m.get("worklogs");
      if (items != null) for (Object c : L(items)) flat(M(c).containsKey("body") ? M(c).get("body") : M(c).get("comment"), out);
      else for (String k : KEYS) if (m.get(k) != null && !(m.get(k) instanceof Map)) out.add(S(m.get(k)));
    } else if (v != null && !S(v).isEmpty()) out.add(S(v));
  }

  // ---- lookups

  private List<Object> list(String k) { return L(db.get(k)); }

  private Map<String, Object> named(String k, String ref) { return find(list(k), ref, "name"); }

  /** The element whose id equals ref or whose nameKey equals it ignoring case; null when none. */
  private static Map<String, Object> find(List<Object> l, String ref, String nameKey) {
    if (ref != null) for (Object o : l) if (ref.equals(S(M(o).get("id"))) || ref.equalsIgnoreCase(S(M(o).get(nameKey)))) return M(o);
    return null;
  }

  private Map<String, Object> fieldDef(String id) { return M(find(list("fields"), id, "id")); }

  private static String ctype(Map<String, Object> def) {
    String c = S(M(def.get("schema")).get("custom"));
    return c == null ? "" : c.substring(c.indexOf(':') + 1);
  }

  private Map<String, Object> user(String ref) {
    if (ref != null) for (Object o : list("users")) for (String k : new String[]{"name", "key", "emailAddress", "displayName"})
      if (ref.equalsIgnoreCase(S(M(o).get(k)))) return M(o);
    return null;
  }

  private Map<String, Object> project(String ref) {
    if (ref != null) for (Object o : list("projects")) {
      Map<String, Object> p = M(o);
      if (ref.equals(p.get("id")) || ref.equalsIgnoreCase(S(p.get("key"))) || ref.equalsIgnoreCase(S(p.get("name")))) return p;
    }
    return null;
  }

  private Map<String, Object> issueOrNull(String ref) {
    if (ref != null) for (Object o : list("issues")) if (ref.equals(S(M(o).get("id"))) || ref.equalsIgnoreCase(S(M(o).get("key")))) return M(o);
    return null;
  }

  private Map<String, Object> issue(String ref) {
    Map<String, Object> i = issueOrNull(ref);
    if (i == null) throw fail(404, "Issue Does Not Exist");
    return i;
  }

  private List<Map<String, Object>> subtasks(String key) {
    List<Map<String, Object>> r = new ArrayList<>();
    for (Object o : list("issues")) if (key.equalsIgnoreCase(S(M(o).get("parent")))) r.add(M(o));
    return r;
  }

  private Long spent(Map<String, Object> i) {
    List<Object> ws = L(i.get("worklogs"));
    return ws.isEmpty() ? null : ws.stream().mapToLong(w -> lng(M(w).get("timeSpentSeconds"))).sum();
  }

  private static Long sum(List<Map<String, Object>> l, Function<Map<String, Object>, Long> f) {
    Long r = null;
    for (Map<String, Object> x : l) if (f.apply(x) != null) r = (r == null ? 0 : r) + f.apply(x);
    return r;
  }

  private Stream<String> ids(String sub) {
    return list("issues").stream().flatMap(o -> L(M(o).get(sub)).stream()).map(x -> S(M(x).get("id")));
  }

  /** The next id of a kind: above every id in the data and every id given before, never below floor. */
  private String next(String kind, long floor, Stream<String> taken) {
    long n = Math.max(floor - 1, taken.mapToLong(x -> lng(x) == null ? 0 : lng(x)).max().orElse(0));
    n = Math.max(n, seqs.getOrDefault(kind, 0L)) + 1;
    seqs.put(kind, n);
    return String.valueOf(n);
  }

  private static List<Object> sub(Map<String, Object> i, String k) {
    if (!(i.get(k) instanceof List)) i.put(k, new ArrayList<>());
    return L(i.get(k));
  }

  // ---- time

  private long day() {
    Map<String, Object> c = M(M(db.get("configuration")).get("timeTrackingConfiguration"));
    return Math.round(num(S(c.getOrDefault("workingHoursPerDay", 8))) * 3600);
  }

  private long week() {
    return day() * Math.round(num(S(M(M(db.get("configuration")).get("timeTrackingConfiguration")).getOrDefault("workingDaysPerWeek", 5))));
  }

  /** Seconds of a JIRA duration such as "1w 2d 3h 30m" (a bare number is minutes); null when empty, -1 when bad. */
  private Long dur(String s) {
    if (s == null || s.isBlank()) return null;
    if (s.trim().matches("\\d+")) return Long.parseLong(s.trim()) * 60;
    Matcher m = DUR.matcher(s);
    long total = 0;
    int end = 0;
    while (m.find()) {
      if (!s.substring(end, m.start()).isBlank()) return -1L;
      long unit = switch (m.group(2)) { case "w" -> week(); case "d" -> day(); case "h" -> 3600; default -> 60; };
      total += Math.round(Double.parseDouble(m.group(1)) * unit);
      end = m.end();
    }
    return end == 0 || !s.substring(end).isBlank() ? -1L : total;
  }

  private String fmtDur(Long secs) {
    if (secs == null) return null;
    long s = secs;
    long[] units = {week(), day(), 3600, 60};
    String[] names = {"w", "d", "h", "m"};
    StringJoiner j = new StringJoiner(" ");
    for (int k = 0; k < units.length; k++) if (s >= units[k]) {
      j.add(s / units[k] + names[k]);
      s %= units[k];
    }
    return j.length() == 0 ? "0m" : j.toString();
  }

  private static String now() { return TS.format(OffsetDateTime.now(ZoneOffset.UTC)); }

  /** Epoch millis of a JIRA timestamp, a JQL date (yyyy-MM-dd, yyyy/MM/dd [HH:mm]) or a period such as -5d; null when none. */
  static Long millis(String v) {
    if (v == null) return null;
    String s = v.trim().replace('/', '-');
    Matcher m = REL.matcher(s);
    if (m.matches()) return System.currentTimeMillis() + ("-".equals(m.group(1)) ? -1 : 1) * Long.parseLong(m.group(2))
        * switch (m.group(3)) { case "w" -> 604_800_000L; case "d" -> 86_400_000L; case "h" -> 3_600_000L; default -> 60_000L; };
    try {
      return OffsetDateTime.parse(s, TS).toInstant().toEpochMilli();
    } catch (DateTimeException e) {
      // try the JQL forms
    }
    try {
      return LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-M-d H:mm")).toInstant(ZoneOffset.UTC).toEpochMilli();
    } catch (DateTimeException e) {
      // try a date alone
    }
    try {
      return LocalDate.parse(s, DateTimeFormatter.ofPattern("yyyy-M-d")).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
    } catch (DateTimeException e) {
      return null;
    }
  }

  // ---- small helpers

  record Reply(int status, Object body) {}

  static final class Fail extends RuntimeException {
    final int status;
    final Object body;

    Fail(int status, Object body) {
      super(null, null, false, false);
      this.status = status;
      this.body = body;
    }
  }

  private static Fail fail(int status, String msg) { return new Fail(status, err(msg)); }

  private Fail notFound(String[] s) { return fail(404, "null for uri: " + base + API + String.join("/", s)); }

  private static Map<String, Object> err(String msg) { return obj("errorMessages", List.of(msg), "errors", new LinkedHashMap<>()); }

  private static Map<String, Object> errors(Map<String, String> errs) { return obj("errorMessages", List.of(), "errors", errs); }

  private static Object parse(String body) {
    try {
      return body.isBlank() ? null : Json.parse(body);
    } catch (IllegalArgumentException e) {
      throw fail(400, e.getMessage());
    }
  }

  private static Map<String, Object> bodyMap(String body) {
    Object o = parse(body);
    if (o != null && !(o instanceof Map)) throw fail(400, "Can not deserialize instance of an object out of a JSON " + (o instanceof List ? "array" : "value"));
    return M(o);
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> M(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

  @SuppressWarnings("unchecked")
  static List<Object> L(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

  static String S(Object o) { return o == null ? null : o.toString(); }

  static Long lng(Object o) {
    if (o instanceof Number n) return n.longValue();
    Double d = num(S(o));
    return d == null ? null : d.longValue();
  }

  static Double num(String s) {
    try {
      return s == null ? null : Double.valueOf(s.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  static int intp(String s, int dflt) {
    try {
      return s == null ? dflt : Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return dflt;
    }
  }

  static Map<String, Object> obj(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  static List<Object> map(Collection<?> l, Function<Object, Object> f) {
    List<Object> r = new ArrayList<>();
    for (Object o : l) r.add(f.apply(o));
    return r;
  }

  static List<Object> many(Object v) { return v instanceof List ? L(v) : v == null ? List.of() : List.of(v); }

  static List<Object> slice(List<Object> l, int start, int max) {
    int from = Math.min(Math.max(0, start), l.size());
    return new ArrayList<>(l.subList(from, (int) Math.min(l.size(), (long) from + Math.max(0, max))));
  }

  static Set<String> split(String s) {
    Set<String> r = new HashSet<>();
    if (s != null) for (String x : s.split(",")) r.add(x.trim().toLowerCase());
    return r;
  }

  /** A value given by reference: the first of keys in a JSON object (ignoring case), or the value itself. */
  static String ref(Object v, String... keys) {
    if (!(v instanceof Map)) return S(v);
    for (String k : keys) for (Map.Entry<String, Object> e : M(v).entrySet()) if (k.equalsIgnoreCase(e.getKey()) && e.getValue() != null) return S(e.getValue());
    return null;
  }

  static String text(Object v) {
    return v instanceof List<?> l ? l.stream().map(JiraStub::S).collect(Collectors.joining(", ")) : S(v);
  }

  static String dec(String s) {
    try {
      return URLDecoder.decode(s, UTF_8);
    } catch (IllegalArgumentException e) {
      return s;
    }
  }

  /** A small JSON reader (objects keep their order; integers read as Long) and writer. */
  static final class Json {
    private final String s;
    private int p;

    private Json(String s) { this.s = s; }

    static Object parse(String text) {
      Json j = new Json(text);
      try {
        Object v = j.value();
        j.ws();
        if (j.p < text.length()) throw j.error();
        return v;
      } catch (IndexOutOfBoundsException e) {
        throw j.error();
      }
    }

    private IllegalArgumentException error() {
      return new IllegalArgumentException(p < s.length() ? "Unexpected character ('" + s.charAt(p) + "') at position " + p : "Unexpected end-of-input");
    }

    private void ws() { while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++; }

    private boolean eat(char c) {
      ws();
      if (p >= s.length() || s.charAt(p) != c) return false;
      p++;
      return true;
    }

    private Object value() {
      if (eat('{')) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (eat('}')) return m;
        do {
          ws();
          String k = string();
          if (!eat(':')) throw error();
          m.put(k, value());
        } while (eat(','));
        if (!eat('}')) throw error();
        return m;
      }
      if (eat('[')) {
        List<Object> l = new ArrayList<>();
        if (eat(']')) return l;
        do l.add(value()); while (eat(','));
        if (!eat(']')) throw error();
        return l;
      }
      ws();
      if (p < s.length() && s.charAt(p) == '"') return string();
      for (String w : new String[]{"true", "false", "null"}) if (s.startsWith(w, p)) {
        p += w.length();
        return w.equals("null") ? null : Boolean.valueOf(w);
      }
      int start = p;
      while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0) p++;
      String n = s.substring(start, p);
      try {
        return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
      } catch (NumberFormatException e) {
        p = start;
        throw error();
      }
    }

    private String string() {
      if (p >= s.length() || s.charAt(p) != '"') throw error();
      StringBuilder b = new StringBuilder();
      for (p++; s.charAt(p) != '"'; p++) {
        char c = s.charAt(p);
        if (c == '\\') {
          c = s.charAt(++p);
          switch (c) {
            case 'n' -> b.append('\n');
            case 't' -> b.append('\t');
            case 'r' -> b.append('\r');
            case 'b' -> b.append('\b');
            case 'f' -> b.append('\f');
            case 'u' -> {
              b.append((char) Integer.parseInt(s.substring(p + 1, p + 5), 16));
              p += 4;
            }
            default -> b.append(c);
          }
        } else b.append(c);
      }
      p++;
      return b.toString();
    }

    static String write(Object v) {
      StringBuilder b = new StringBuilder();
      write(v, b);
      return b.toString();
    }

    private static void write(Object v, StringBuilder b) {
      if (v instanceof Map<?, ?> m) {
        b.append('{');
        int k = 0;
        for (Map.Entry<?, ?> e : m.entrySet()) {
          if (k++ > 0) b.append(',');
          quote(S(e.getKey()), b);
          b.append(':');
          write(e.getValue(), b);
        }
        b.append('}');
      } else if (v instanceof Collection<?> l) {
        b.append('[');
        int k = 0;
        for (Object o : l) {
          if (k++ > 0) b.append(',');
          write(o, b);
        }
        b.append(']');
      } else if (v instanceof String x) quote(x, b);
      else b.append(v);
    }

    private static void quote(String x, StringBuilder b) {
      b.append('"');
      for (char c : x.toCharArray()) {
        if (c == '"' || c == '\\') b.append('\\').append(c);
        else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
        else b.append(c);
      }
      b.append('"');
    }
  }
}
