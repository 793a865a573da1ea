package jira;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.*;
import java.util.regex.*;
import java.util.stream.*;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A stand-in for JIRA's REST API v2 (/rest/api/2/...), for PrilaTix's tests and example: it is not JIRA.
 * JDK only (com.sun.net.httpserver and a small JSON reader/writer of its own). It loads its projects, issues, users,
 * fields... from a JSON data file (stubs/jira/data.json), checks Basic auth, computes every answer from that data in
 * JIRA's shapes (JQL included) and applies writes in memory.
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
          "fixVersions", "components");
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
      // In this stub every path, serverInfo included, needs valid Basic credentials, and anything
      // else gives 401. JIRA answers serverInfo to anonymous callers and also accepts session
      // cookies.
      me = login(ex.getRequestHeaders().getFirst("Authorization"));
      if (!path.startsWith(API)) throw fail(404, "null for uri: " + base + path);
      out = route(method, Arrays.stream(path.substring(API.length()).split("/")).map(JiraStub::dec).toArray(String[]::new), q, body);
      if (out instanceof Reply r) { status = r.status(); out = r.body(); }
    } catch (Fail f) { status = f.status; out = f.body; }
    catch (RuntimeException e) { status = 500; out = err(e.toString()); }
    byte[] b = out == null ? new byte[0] : Json.write(out).getBytes(UTF_8);
    if (b.length > 0) ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
    ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
    ex.getResponseBody().write(b);
    ex.close();
  }

  private String login(String header) {
    if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) try {
      String up = new String(Base64.getDecoder().decode(header.substring(6).trim()), UTF_8);
      int c = up.indexOf(':');
      if (c > 0 && up.substring(c + 1).equals(M(db.get("passwords")).get(up.substring(0, c)))) return up.substring(0, c);
    } catch (IllegalArgumentException e) { /* not Base64: refused below */ }
    throw fail(401, "You are not authenticated. Authentication required to perform this operation.");
  }

  private Object route(String m, String[] s, Map<String, String> q, String body) {
    int n = s.length;
    boolean get = m.equals("GET");
    switch (s[0]) {
      case "serverInfo":
        if (!get || n > 1) break;
        Map<String, Object> info = obj("baseUrl", base);
        info.putAll(M(db.get("serverInfo")));
        info.put("serverTime", now());
        return info;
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
        if (!get || n > 2) break;
        if (named("issuetypes", s[1]) == null) throw fail(404, "The issue type with id '" + s[1] + "' does not exist");
        return typeJson(named("issuetypes", s[1]));
      case "project": if (get && n <= 4) return projectRoute(s, q); break;
      case "search": if (get && n == 1) return search(q); break;
      case "issue": return issueRoute(m, s, q, body);
      case "user": if (get && n == 2 && s[1].equals("search")) return userSearch(q); break;
      case "groups": if (get && n == 2 && s[1].equals("picker")) return groupPicker(q); break;
      case "dashboard": if (get && n <= 2) return dashboards(s, q); break;
      case "workflow":
        if (get && n == 1) return list("workflows").stream()
            .filter(w -> q.get("workflowName") == null || q.get("workflowName").equals(M(w).get("name"))).collect(Collectors.toList());
        break;
      case "mypermissions": if (get && n == 1) return myPermissions(q); break;
      default: break;
    }
    throw notFound(s);
  }

  // ---- reads

  private Object projectRoute(String[] s, Map<String, String> q) {
    Set<String> ex = split(q.get("expand"));
    if (s.length == 1) {
      List<Object> ps = list("projects");
      // recent=N keeps the first N projects in the data's order, whereas JIRA returns the projects
      // the user viewed most recently.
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
    // issueTypes lists every issue type in the data for every project, whereas JIRA gives only the
    // types of the project's issue type scheme.
    if (full) r.putAll(obj("components", map(L(p.get("components")), this::componentJson), "issueTypes", map(list("issuetypes"), this::typeJson)));
    if (full || ex.contains("url")) r.put("url", p.get("url"));
    if (full) r.putAll(obj("email", p.get("email"), "assigneeType", p.get("assigneeType"), "versions", map(L(p.get("versions")), v -> versionJson(p, v)),
        "roles", roles(p)));
    r.put("name", p.get("name"));
    r.put("avatarUrls", avatars(base + "/secure/projectavatar?pid=" + id));
    if (full || ex.contains("projectkeys")) r.put("projectKeys", List.of(p.get("key")));
    Map<String, Object> cat = M(p.get("projectCategory"));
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

  private String roleUrl(Map<String, Object> p, Map<String, Object> role) { return base + API + "project/" + p.get("id") + "/role/" + role.get("id"); }

  private Object search(Map<String, String> q) {
    Jql jql = new Jql(q.getOrDefault("jql", ""));
    List<Map<String, Object>> hits = new ArrayList<>();
    // Any logged-in user searches every issue in the data, whereas JIRA returns only issues in
    // projects the user has Browse permission for.
    for (Object o : list("issues")) { Map<String, Object> r = issueJson(M(o)); if (jql.where.test(r)) hits.add(r); }
    hits.sort(jql.order);
    int start = Math.max(0, intp(q.get("startAt"), 0)), max = intp(q.get("maxResults"), 50);
    max = max < 0 ? 50 : Math.min(max, 1000);
    List<Object> page = new ArrayList<>();
    for (long k = start; k < Math.min(hits.size(), (long) start + max); k++) page.add(shape(hits.get((int) k), q.get("fields"), q.get("expand")));
    return obj("expand", "schema,names", "startAt", start, "maxResults", max, "total", hits.size(), "issues", page);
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
    Map<String, Object> res = named("resolutions", S(i.get("resolution"))), tt = new LinkedHashMap<>();
    f.put("issuetype", typeJson(named("issuetypes", S(i.get("issuetype")))));
    if (i.get("parent") != null) f.put("parent", brief(issueOrNull(S(i.get("parent")))));
    f.putAll(obj("timespent", spent, "project", projectRef(p), "fixVersions", refs(p, i, "fixVersions", "versions"), "aggregatetimespent", aSpent,
        "resolution", res == null ? null : obj("self", base + API + "resolution/" + res.get("id"), "id", res.get("id"),
            "description", res.get("description"), "name", res.get("name")),
        "resolutiondate", i.get("resolutiondate"), "workratio", orig != null && orig > 0 ? (spent == null ? 0 : spent * 100 / orig) : -1L,
        "lastViewed", i.get("lastViewed"), "watches", obj("self", self + "/watchers", "watchCount", watchers.size(), "isWatching", watchers.contains(me)),
        "created", i.get("created"), "priority", priorityJson(i.get("priority")), "labels", L(i.get("labels")), "timeestimate", est,
        "aggregatetimeoriginalestimate", aOrig, "assignee", userJson(S(i.get("assignee")), 0), "updated", i.get("updated"),
        "status", statusJson(i.get("status")), "components", refs(p, i, "components", "components"), "timeoriginalestimate", orig,
        "description", i.get("description"), "timetracking", tt));
    String[] names = {"originalEstimate", "remainingEstimate", "timeSpent"};
    Long[] times = {orig, est, spent};
    for (int k = 0; k < 6; k++) if (times[k % 3] != null) tt.put(names[k % 3] + (k < 3 ? "" : "Seconds"), k < 3 ? fmtDur(times[k]) : times[k % 3]);
    // Comments with a visibility restriction are still returned to every user here, whereas JIRA
    // hides them from users outside the named group or role.
    List<Object> cs = map(L(i.get("comments")), c -> commentJson(i, c)), ws = map(L(i.get("worklogs")), w -> worklogJson(i, w));
    f.putAll(obj("attachment", map(L(i.get("attachments")), this::attachmentJson), "aggregatetimeestimate", aEst, "summary", i.get("summary"),
        "creator", userJson(S(i.get("creator")), 0), "subtasks", map(subs, this::brief), "reporter", userJson(S(i.get("reporter")), 0),
        "aggregateprogress", progress(aSpent, aEst), "environment", i.get("environment"), "duedate", i.get("duedate"), "progress", progress(spent, est),
        "comment", obj("comments", cs, "maxResults", cs.size(), "total", cs.size(), "startAt", 0),
        "votes", obj("self", self + "/votes", "votes", voters.size(), "hasVoted", voters.contains(me)),
        "worklog", obj("startAt", 0, "maxResults", ws.size(), "total", ws.size(), "worklogs", ws)));
    for (Object o : list("fields")) if (Boolean.TRUE.equals(M(o).get("custom"))) f.put(S(M(o).get("id")), customJson(M(o), i.get(S(M(o).get("id")))));
    List<Object> hs = map(L(i.get("changelog")), h -> obj("id", M(h).get("id"), "author", userJson(S(M(h).get("author")), 0),
        "created", M(h).get("created"), "items", M(h).get("items")));
    List<Object> ts = new ArrayList<>();
    // The transitions offered are every entry of the data's transitions list whose target differs
    // from the current status, all marked global and unconditional. JIRA takes them from the
    // issue's workflow and its conditions.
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

  /** Whether a "fields" parameter (names, *all, *navigable, -name) asks for field k; all when absent. */
  private static boolean want(String fields, String k) {
    // This stub treats *navigable like *all, and when fields is absent it returns every field for
    // search as well. JIRA's search defaults to navigable fields only.
    if (fields == null || fields.isBlank()) return true;
    boolean all = false, hit = false;
    for (String x : fields.split(",")) {
      x = x.trim();
      if (x.startsWith("-") && x.substring(1).equalsIgnoreCase(k)) return false;
      all |= x.equals("*all") || x.equals("*navigable");
      hit |= x.equalsIgnoreCase(k);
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
    // renderedBody only HTML-escapes the text and wraps it in one paragraph, whereas JIRA renders
    // the body's wiki markup.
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
    if (ctype(def).equals("multiuserpicker")) return map(many(v), u -> userJson(S(u), 0));
    if (!ctype(def).equals("select")) return v;
    Map<String, Object> o = find(L(def.get("options")), S(v), "value");
    return o == null ? null : obj("self", base + API + "customFieldOption/" + o.get("id"), "value", o.get("value"), "id", o.get("id"));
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
      if (find(list("dashboards"), s[1], "id") == null) throw fail(404, "The dashboard with id '" + s[1] + "' does not exist.");
      return json.apply(find(list("dashboards"), s[1], "id"));
    }
    String filter = q.get("filter");
    List<Object> hits = list("dashboards").stream().filter(d -> "favourite".equals(filter) ? L(M(d).get("favouriteOf")).contains(me)
        : !"my".equals(filter) || me.equals(M(d).get("owner"))).collect(Collectors.toList());
    int start = Math.max(0, intp(q.get("startAt"), 0)), max = Math.max(0, intp(q.get("maxResults"), 20));
    return obj("startAt", start, "maxResults", max, "total", hits.size(), "dashboards", map(slice(hits, start, max), json));
  }

  private Object myPermissions(Map<String, String> q) {
    for (String k : new String[]{"projectKey", "projectId"}) if (q.get(k) != null && project(q.get(k)) == null)
      throw fail(404, "No project could be found with " + (k.equals("projectKey") ? "key" : "id") + " '" + q.get(k) + "'.");
    for (String k : new String[]{"issueKey", "issueId"}) if (q.get(k) != null) issue(q.get(k));
    List<Object> mine = L(user(me).get("groups"));
    Map<String, Object> r = new LinkedHashMap<>();
    for (Object o : list("permissions")) {
      // havePermission only checks whether the user shares a group with the permission's groups,
      // and the project or issue asked for is only checked to exist. JIRA evaluates the permission
      // scheme of that project.
      Map<String, Object> p = M(o), x = obj("id", p.get("id"), "key", p.get("key"), "name", p.get("name"), "type", p.get("type"),
          "description", p.get("description"), "havePermission", L(p.get("groups")).stream().anyMatch(mine::contains));
      if (p.containsKey("deprecatedKey")) x.put("deprecatedKey", p.get("deprecatedKey"));
      r.put(S(p.get("key")), x);
    }
    return obj("permissions", r);
  }

  // ---- issues and writes

  private Object issueRoute(String m, String[] s, Map<String, String> q, String body) {
    int n = s.length;
    if (n == 1 && m.equals("POST")) return create(bodyMap(body));
    if (n == 1 || n > 4) throw notFound(s);
    Map<String, Object> i = issue(s[1]);
    if (n == 2 && m.equals("GET")) return shape(issueJson(i), q.get("fields"), q.get("expand"));
    if (n == 2 && m.equals("PUT")) return update(i, bodyMap(body));
    if (n == 2 && m.equals("DELETE")) {
      List<Map<String, Object>> subs = subtasks(S(i.get("key")));
      if (!subs.isEmpty() && !"true".equals(q.get("deleteSubtasks"))) throw fail(400, "The issue '" + i.get("key")
          + "' has subtasks.  You must specify the 'deleteSubtasks' parameter to delete this issue with subtasks.");
      list("issues").removeIf(x -> x == i || subs.contains(x));
      return new Reply(204, null);
    }
    String sub = n > 2 ? s[2] : "", item = n > 3 ? s[3] : null;
    if (sub.equals("comment") || sub.equals("worklog")) return items(m, i, sub + "s", item, q, body);
    List<Object> vs = L(i.get("voters")), ws = L(i.get("watchers"));
    if (n == 3 && sub.equals("votes") && m.equals("GET")) return obj("self", base + API + "issue/" + i.get("key") + "/votes", "votes", vs.size(),
        "hasVoted", vs.contains(me), "voters", map(vs, v -> userJson(S(v), 0)));
    if (n == 3 && sub.equals("watchers") && m.equals("GET")) return obj("self", base + API + "issue/" + i.get("key") + "/watchers",
        "isWatching", ws.contains(me), "watchCount", ws.size(), "watchers", map(ws, w -> userJson(S(w), 0)));
    throw notFound(s);
  }

  private Object create(Map<String, Object> in) {
    Map<String, Object> i = new LinkedHashMap<>();
    Map<String, String> errs = apply(i, M(in.get("fields")), M(in.get("update")), true);
    if (i.get("project") == null) errs.putIfAbsent("project", "project is required");
    if (i.get("issuetype") == null) errs.putIfAbsent("issuetype", "issue type is required");
    if (i.get("summary") == null) errs.putIfAbsent("summary", "You must specify a summary of the issue.");
    if (Boolean.TRUE.equals(M(named("issuetypes", S(i.get("issuetype")))).get("subtask")) && i.get("parent") == null)
      errs.putIfAbsent("parent", "Issue type is a sub-task but parent issue key or id not specified.");
    if (!errs.isEmpty()) throw new Fail(400, errors(errs));
    String pkey = S(i.get("project")), now = now(), key = pkey + "-" + next("key:" + pkey, 1, list("issues").stream().map(o -> S(M(o).get("key")))
        .filter(k -> k.startsWith(pkey + "-")).map(k -> k.substring(pkey.length() + 1)));
    Map<String, Object> stored = obj("id", next("issues", 10001, list("issues").stream().map(o -> S(M(o).get("id")))), "key", key);
    stored.putAll(i);
    Object dflt = list("priorities").stream().map(JiraStub::M).filter(x -> Boolean.TRUE.equals(x.get("default"))).map(x -> x.get("name")).findFirst().orElse(null);
    stored.putIfAbsent("priority", dflt);
    stored.putIfAbsent("reporter", me);
    // A new issue starts in the first status of the data's list rather than in the initial status
    // of the project's workflow, as in JIRA.
    stored.putAll(obj("status", M(list("statuses").get(0)).get("name"), "resolution", null, "creator", me, "created", now, "updated", now,
        "watchers", new ArrayList<>(List.of(me))));
    list("issues").add(stored);
    return new Reply(201, obj("id", stored.get("id"), "key", key, "self", base + API + "issue/" + stored.get("id")));
  }

  private Reply update(Map<String, Object> i, Map<String, Object> in) {
    Map<String, Object> c = new LinkedHashMap<>(i);
    Map<String, String> errs = apply(c, M(in.get("fields")), M(in.get("update")), false);
    if (!errs.isEmpty()) throw new Fail(400, errors(errs));
    List<Object> items = new ArrayList<>();
    for (String k : c.keySet()) if (!Objects.equals(i.get(k), c.get(k)))
      items.add(obj("field", k, "fieldtype", k.startsWith("customfield_") ? "custom" : "jira", "from", null, "fromString", text(i.get(k)),
          "to", null, "toString", text(c.get(k))));
    i.putAll(c);
    touch(i, items);
    return new Reply(204, null);
  }

  /** Marks issue i updated now, with a changelog entry when items changed. */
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
        if (f == null) e = cannotSet(u.getKey());
        else if (verb.equals("set")) e = set(i, f, op.getValue());
        else if (!(verb.equals("add") || verb.equals("remove")) || !"array".equals(M(fieldDef(f).get("schema")).get("type")))
          e = "Operation '" + verb + "' is not supported by the field '" + f + "'.";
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

  private static String cannotSet(String k) { return "Field '" + k + "' cannot be set. It is not on the appropriate screen, or unknown."; }

  /** Sets field f of issue i from a REST value; returns JIRA's error for a bad value, else null. */
  private String set(Map<String, Object> i, String f, Object v) {
    Object value = S(v);
    switch (f) {
      case "summary":
        if (v == null || S(v).isBlank()) return "You must specify a summary of the issue.";
        if (S(v).length() > 255) return "Summary must be less than 255 characters.";
        break;
      case "description": case "environment": break;
      case "project":
        value = M(project(ref(v, "key", "id"))).get("key");
        if (value == null) return "valid project is required";
        break;
      case "issuetype": case "priority":
        value = M(named(LISTS.get(f), ref(v, "name", "id"))).get("name");
        if (value == null) return f.equals("priority") ? "The priority selected is invalid." : "valid issue type is required";
        break;
      case "assignee": case "reporter": {
        String r = ref(v, "name", "key", "emailAddress", "displayName");
        Map<String, Object> u = user(r);
        if (r != null && u == null) return "User '" + r + "' does not exist.";
        if (u != null && f.equals("assignee") && !Boolean.TRUE.equals(u.get("active"))) return "User '" + r + "' cannot be assigned issues.";
        value = u == null ? null : u.get("name");
        break;
      }
      case "labels": {
        List<Object> l = new ArrayList<>();
        for (Object x : many(v)) {
          if (S(x).contains(" ")) return "The label '" + x + "' contains spaces which is invalid.";
          if (!l.contains(S(x))) l.add(S(x));
        }
        value = l;
        break;
      }
      case "fixVersions": case "components": {
        List<Object> l = new ArrayList<>(), known = L(M(project(S(i.get("project")))).get(f.equals("components") ? "components" : "versions"));
        for (Object x : many(v)) {
          Map<String, Object> m = find(known, ref(x, "name", "id"), "name");
          if (m == null) return (f.equals("components") ? "Component" : "Version") + " name '" + ref(x, "name", "id") + "' is not valid";
          if (!l.contains(m.get("name"))) l.add(m.get("name"));
        }
        value = l;
        break;
      }
      case "duedate":
        try {
          value = v == null || S(v).isEmpty() ? null : LocalDate.parse(S(v).substring(0, Math.min(10, S(v).length()))).toString();
        } catch (DateTimeException e) { return "Error parsing date string: " + v; }
        break;
      case "parent":
        value = M(issueOrNull(ref(v, "key", "id"))).get("key");
        if (value == null) return "Could not find issue by id or key.";
        break;
      default: return setCustom(i, f, v);
    }
    i.put(f, value);
    return null;
  }

  private String setCustom(Map<String, Object> i, String f, Object v) {
    Map<String, Object> def = fieldDef(f);
    Object value = v;
    if (v != null && ctype(def).equals("float") && (value = num(S(v))) == null) return "Operation value must be a number";
    if (v != null && ctype(def).equals("select")) {
      value = M(find(L(def.get("options")), ref(v, "value", "id"), "value")).get("value");
      if (value == null) return "Option value '" + ref(v, "value", "id") + "' is not valid";
    }
    if (v != null && ctype(def).equals("multiuserpicker")) {
      List<Object> l = new ArrayList<>();
      for (Object x : many(v)) {
        Map<String, Object> u = user(ref(x, "name", "key", "emailAddress", "displayName"));
        if (u == null) return "The user '" + ref(x, "name", "key") + "' does not exist.";
        if (!l.contains(u.get("name"))) l.add(u.get("name"));
      }
      value = l;
    }
    i.put(f, value);
    return null;
  }

  /** issue/{i}/comment[/{id}] and issue/{i}/worklog[/{id}] (kind "comments" or "worklogs"): list, add, read, edit, remove. */
  private Object items(String m, Map<String, Object> i, String kind, String id, Map<String, String> q, String body) {
    boolean wl = kind.equals("worklogs");
    List<Object> all = sub(i, kind);
    Function<Object, Object> json = x -> wl ? worklogJson(i, x) : commentJson(i, x);
    if (id == null && m.equals("GET")) return paged(all, q, kind, json);
    String[] uri = {"issue", S(i.get("id")), kind.substring(0, kind.length() - 1) + (id == null ? "" : "/" + id)};
    if (id == null && !m.equals("POST") || id != null && m.equals("POST")) throw notFound(uri);
    Map<String, Object> x = id == null ? new LinkedHashMap<>() : find(all, id, "id");
    if (x == null) throw fail(404, wl ? "Cannot find worklog with id: '" + id + "'." : "Can not find a comment for the id: " + id + ".");
    if (m.equals("GET")) return json.apply(x);
    long before = wl && id != null ? lng(x.get("timeSpentSeconds")) : 0;
    if (m.equals("DELETE")) all.remove(x);
    else if (m.equals("PUT") || m.equals("POST")) fill(x, bodyMap(body), wl);
    else throw notFound(uri);
    if (id == null) x.put("id", next(kind, wl ? 10200 : 10100, ids(kind)));
    if (id == null) all.add(x);
    // Every adjustEstimate value other than leave acts as auto here. JIRA's new and manual modes,
    // with their newEstimate and reduceBy parameters, are not read.
    if (wl && !"leave".equals(q.get("adjustEstimate"))) estimate(i, (m.equals("DELETE") ? 0 : lng(x.get("timeSpentSeconds"))) - before);
    touch(i, List.of());
    return m.equals("DELETE") ? new Reply(204, null) : id == null ? new Reply(201, json.apply(x)) : json.apply(x);
  }

  /** Fills a comment or a worklog from a request body, with JIRA's checks. */
  private void fill(Map<String, Object> x, Map<String, Object> in, boolean worklog) {
    Map<String, String> errs = new LinkedHashMap<>();
    Object text = in.containsKey("body") ? in.get("body") : x.get("body");
    Double given = num(S(in.get("timeSpentSeconds")));
    Long secs = given != null ? Long.valueOf(given.longValue()) : in.get("timeSpent") != null ? dur(S(in.get("timeSpent"))) : lng(x.get("timeSpentSeconds"));
    String started = in.containsKey("started") ? S(in.get("started")) : x.containsKey("started") ? S(x.get("started")) : now();
    if (!worklog && (text == null || S(text).isBlank())) errs.put("comment", "Comment body can not be empty!");
    if (worklog && (secs == null || secs <= 0)) errs.put("timeLogged", "You must indicate the time spent working.");
    if (worklog && millis(started) == null) errs.put("startDate", "Invalid start date: '" + started + "'.");
    if (!errs.isEmpty()) throw new Fail(400, errors(errs));
    String now = now();
    if (worklog) x.putAll(obj("timeSpentSeconds", secs, "started", TS.format(Instant.ofEpochMilli(millis(started)).atOffset(ZoneOffset.UTC))));
    else x.put("body", S(text));
    if (worklog && in.containsKey("comment")) x.put("comment", S(in.get("comment")));
    if (in.containsKey("visibility")) x.put("visibility", in.get("visibility"));
    x.putIfAbsent("author", me);
    x.putIfAbsent("created", now);
    x.putAll(obj("updateAuthor", me, "updated", now));
  }

  /** JIRA's automatic estimate: the remaining estimate shrinks by the time logged (grows back when a log is removed). */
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
      for (int i = 0, j; i < n; i = j) {
        char c = src.charAt(i);
        j = i + 1;
        if (Character.isWhitespace(c)) continue;
        if (c == '"' || c == '\'') {
          StringBuilder b = new StringBuilder();
          for (; j < n && src.charAt(j) != c; j++) b.append(src.charAt(j) == '\\' && j + 1 < n ? src.charAt(++j) : src.charAt(j));
          if (j++ >= n) throw error("The quoted string '" + b + "' has not been completed. (line 1, character " + (i + 1) + ")");
          t.add(new String[]{b.toString(), "s"});
        } else if ("(),=!<>~&|".indexOf(c) >= 0) {
          char d = j < n ? src.charAt(j) : ' ';
          if ("!<>".indexOf(c) >= 0 && "=~".indexOf(d) >= 0 || (c == '&' || c == '|') && d == c) j++;
          t.add(new String[]{src.substring(i, j), "p"});
        } else {
          while (j < n && !Character.isWhitespace(src.charAt(j)) && "(),=!<>~&|\"'".indexOf(src.charAt(j)) < 0) j++;
          t.add(new String[]{src.substring(i, j), "w"});
        }
      }
      if (!t.isEmpty() && !is("ORDER")) where = or();
      if (eat("ORDER")) { need("BY"); order = sort(); }
      if (p < t.size()) throw error("Expecting either 'OR' or 'AND' but got '" + t.get(p)[0] + "'.");
    }

    private Fail error(String msg) { return fail(400, "Error in the JQL Query: " + msg); }
    private boolean is(String k) { return p < t.size() && !t.get(p)[1].equals("s") && t.get(p)[0].equalsIgnoreCase(k); }
    private boolean eat(String... ks) { return Arrays.stream(ks).anyMatch(this::is) && ++p > 0; }
    private String got() { return p < t.size() ? "'" + t.get(p)[0] + "'" : "the end of the query"; }
    private void need(String k) { if (!eat(k)) throw error("Expecting '" + k + "' but got " + got() + "."); }

    private String[] take(String what) {
      if (p >= t.size()) throw error("Expecting " + what + " but reached the end of the query.");
      return t.get(p++);
    }

    private Predicate<Map<String, Object>> or() {
      Predicate<Map<String, Object>> a = and();
      while (eat("OR", "||", "|")) a = a.or(and());
      return a;
    }

    private Predicate<Map<String, Object>> and() {
      Predicate<Map<String, Object>> a = not();
      while (eat("AND", "&&", "&")) a = a.and(not());
      return a;
    }

    private Predicate<Map<String, Object>> not() {
      if (eat("NOT", "!")) return not().negate();
      if (!eat("(")) return clause();
      Predicate<Map<String, Object>> a = or();
      need(")");
      return a;
    }

    private Predicate<Map<String, Object>> clause() {
      String[] tok = take("a field name");
      String name = tok[0], op;
      if (tok[1].equals("p")) throw error("Expecting a field name but got '" + name + "'.");
      String f = field(name);
      if (eat("IS")) {
        boolean neg = eat("NOT");
        if (!eat("EMPTY", "NULL")) throw error("Expecting 'EMPTY' or 'NULL' after '" + name + " IS'.");
        return r -> vals(r, f).isEmpty() != neg;
      }
      if (eat("NOT")) { need("IN"); op = "NOT IN"; }
      else if (eat("IN")) op = "IN";
      else if (p < t.size() && t.get(p)[1].equals("p") && OPS.contains(t.get(p)[0])) op = t.get(p++)[0];
      else throw error("Expecting operator but got " + got() + ". The valid operators are '=', '!=', '<', '>', '<=', '>=', '~', '!~', 'IN', 'NOT IN', 'IS' and 'IS NOT'.");
      List<String> lits = new ArrayList<>();
      if (!op.endsWith("IN")) lits.add(literal(f, name, op));
      else { need("("); do lits.add(literal(f, name, op)); while (eat(",")); need(")"); }
      String l0 = lits.get(0);
      return r -> {
        List<String> vs = vals(r, f);
        switch (op) {
          case "=": case "IN": return lits.stream().anyMatch(l -> l == null ? vs.isEmpty() : vs.stream().anyMatch(v -> same(f, v, l)));
          case "!=": case "NOT IN": return !vs.isEmpty() && lits.stream().noneMatch(l -> l != null && vs.stream().anyMatch(v -> same(f, v, l)));
          case "~": return l0 == null ? vs.isEmpty() : vs.stream().anyMatch(v -> contains(v, l0));
          case "!~": return l0 == null ? !vs.isEmpty() : vs.stream().noneMatch(v -> contains(v, l0));
          default: return l0 != null && vs.stream().map(v -> cmp(f, v, l0)).anyMatch(c -> c != null
              && (op.equals(">") ? c > 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c <= 0));
        }
      };
    }

    private String literal(String f, String name, String op) {
      String[] tok = take("a value");
      String v = tok[0];
      if (tok[1].equals("p")) throw error("Expecting a value but got '" + v + "'.");
      if (tok[1].equals("w") && (v.equalsIgnoreCase("EMPTY") || v.equalsIgnoreCase("NULL"))) return null;
      if (tok[1].equals("w") && eat("(")) { while (p < t.size() && !is(")")) p++; need(")"); return function(v); }
      if (f.equals("resolution") && v.equalsIgnoreCase("Unresolved")) return null;
      if (kind(f) == 'd' && millis(v) == null) throw fail(400, "Date value '" + v + "' for field '" + name + "' is invalid. Valid formats include: "
          + "'yyyy/MM/dd HH:mm', 'yyyy-MM-dd HH:mm', 'yyyy/MM/dd', 'yyyy-MM-dd', or a period format e.g. '-5d', '4w 2d'.");
      boolean known = f.equals("project") ? project(v) != null : !LISTS.containsKey(f) || named(LISTS.get(f), v) != null;
      if ((op.equals("=") || op.equals("!=") || op.endsWith("IN")) && !known) throw fail(400, "The value '" + v + "' does not exist for the field '" + name + "'.");
      return v;
    }

    private String function(String name) {
      // Only now, startOfDay, endOfDay and currentUser exist here, and their arguments are
      // skipped. Days are taken in UTC. JIRA's date functions accept offsets such as
      // startOfDay("-1d") and use the user's time zone.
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
        c = c.thenComparing(eat("DESC") ? one.reversed() : one);
        eat("ASC");
      } while (eat(","));
      return c;
    }

    /** Empty values last; priority from the highest, status/type/resolution in their list's order. */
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
      if (k == 'd') return millis(v) != null && millis(v).equals(millis(l));
      return k == 'n' ? num(v) != null && num(v).equals(num(l)) : v.equalsIgnoreCase(l);
    }

    private Integer cmp(String f, String v, String l) {
      char k = kind(f);
      if (k == 'd') return millis(v) == null || millis(l) == null ? null : millis(v).compareTo(millis(l));
      Double a = num(v), b = num(l);
      if (a != null && b != null) return a.compareTo(b);
      if (k == 'n') return null;
      Matcher x = KEY.matcher(v), y = KEY.matcher(l);
      if (!f.equals("issuekey")) return v.compareToIgnoreCase(l);
      return x.matches() && y.matches() && x.group(1).equalsIgnoreCase(y.group(1)) ? Long.compare(Long.parseLong(x.group(2)), Long.parseLong(y.group(2))) : null;
    }

    private boolean contains(String v, String term) {
      String s = v.toLowerCase();
      // Here ~ matches when each whitespace-separated term occurs as a substring, with * and ?
      // dropped. JIRA matches indexed words through Lucene rather than raw substrings.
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
    if (f.equals("issuekey")) out.addAll(List.of(S(r.get("key")), S(r.get("id"))));
    else if (f.equals("text")) for (String k : new String[]{"summary", "description", "environment", "comment"}) flat(fs.get(k), out);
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
    if (ref != null) for (Object o : list("projects"))
      if (ref.equals(M(o).get("id")) || ref.equalsIgnoreCase(S(M(o).get("key"))) || ref.equalsIgnoreCase(S(M(o).get("name")))) return M(o);
    return null;
  }

  private Map<String, Object> issueOrNull(String ref) {
    if (ref != null) for (Object o : list("issues")) if (ref.equals(S(M(o).get("id"))) || ref.equalsIgnoreCase(S(M(o).get("key")))) return M(o);
    return null;
  }

  private Map<String, Object> issue(String ref) { return Optional.ofNullable(issueOrNull(ref)).orElseThrow(() -> fail(404, "Issue Does Not Exist")); }

  private List<Map<String, Object>> subtasks(String key) {
    return list("issues").stream().map(JiraStub::M).filter(o -> key.equalsIgnoreCase(S(o.get("parent")))).collect(Collectors.toList());
  }

  private Long spent(Map<String, Object> i) {
    List<Object> ws = L(i.get("worklogs"));
    return ws.isEmpty() ? null : ws.stream().mapToLong(w -> lng(M(w).get("timeSpentSeconds"))).sum();
  }

  private static Long sum(List<Map<String, Object>> l, Function<Map<String, Object>, Long> f) {
    return l.stream().map(f).filter(Objects::nonNull).reduce(Long::sum).orElse(null);
  }

  private Stream<String> ids(String sub) { return list("issues").stream().flatMap(o -> L(M(o).get(sub)).stream()).map(x -> S(M(x).get("id"))); }

  /** The next id of a kind: above every id in the data and every id given before (ids are never reused), never below floor. */
  private String next(String kind, long floor, Stream<String> taken) {
    long n = Math.max(Math.max(floor - 1, taken.mapToLong(x -> lng(x) == null ? 0 : lng(x)).max().orElse(0)), seqs.getOrDefault(kind, 0L)) + 1;
    seqs.put(kind, n);
    return String.valueOf(n);
  }

  private static List<Object> sub(Map<String, Object> i, String k) {
    if (!(i.get(k) instanceof List)) i.put(k, new ArrayList<>());
    return L(i.get(k));
  }

  // ---- time

  private long day() { return Math.round(num(S(tracking().getOrDefault("workingHoursPerDay", 8))) * 3600); }
  private long week() { return day() * Math.round(num(S(tracking().getOrDefault("workingDaysPerWeek", 5)))); }
  private Map<String, Object> tracking() { return M(M(db.get("configuration")).get("timeTrackingConfiguration")); }

  /** Seconds of a JIRA duration such as "1w 2d 3h 30m" (a bare number is minutes); null when empty, -1 when bad. */
  private Long dur(String s) {
    if (s == null || s.isBlank()) return null;
    if (s.trim().matches("\\d+")) return Long.parseLong(s.trim()) * 60;
    Matcher m = DUR.matcher(s);
    long total = 0;
    int end = 0;
    while (m.find()) {
      if (!s.substring(end, m.start()).isBlank()) return -1L;
      total += Math.round(Double.parseDouble(m.group(1)) * switch (m.group(2)) { case "w" -> week(); case "d" -> day(); case "h" -> 3600; default -> 60; });
      end = m.end();
    }
    return end == 0 || !s.substring(end).isBlank() ? -1L : total;
  }

  private String fmtDur(Long secs) {
    if (secs == null) return null;
    long s = secs;
    long[] units = {week(), day(), 3600, 60};
    StringJoiner j = new StringJoiner(" ");
    for (int k = 0; k < units.length; k++) if (s >= units[k]) { j.add(s / units[k] + "wdhm".substring(k, k + 1)); s %= units[k]; }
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
    try { return OffsetDateTime.parse(s, TS).toInstant().toEpochMilli(); } catch (DateTimeException e) { /* a JQL form */ }
    try { return LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-M-d H:mm")).toEpochSecond(ZoneOffset.UTC) * 1000; } catch (DateTimeException e) { /* a date */ }
    try { return LocalDate.parse(s, DateTimeFormatter.ofPattern("yyyy-M-d")).toEpochDay() * 86_400_000L; } catch (DateTimeException e) { return null; }
  }

  // ---- small helpers

  record Reply(int status, Object body) {}

  /** A JIRA error answer: status and JSON body. */
  @SuppressWarnings("serial")
  static final class Fail extends RuntimeException {
    final int status;
    final transient Object body;
    Fail(int status, Object body) { super(null, null, false, false); this.status = status; this.body = body; }
  }

  private static Fail fail(int status, String msg) { return new Fail(status, err(msg)); }
  private Fail notFound(String[] s) { return fail(404, "null for uri: " + base + API + String.join("/", s)); }
  private static Map<String, Object> err(String msg) { return obj("errorMessages", List.of(msg), "errors", new LinkedHashMap<>()); }
  private static Map<String, Object> errors(Map<String, String> errs) { return obj("errorMessages", List.of(), "errors", errs); }
  private static Object parse(String body) { try { return body.isBlank() ? null : Json.parse(body); } catch (IllegalArgumentException e) { throw fail(400, e.getMessage()); } }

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
  static Long lng(Object o) { return o instanceof Number n ? Long.valueOf(n.longValue()) : num(S(o)) == null ? null : Long.valueOf(num(S(o)).longValue()); }
  static Double num(String s) { try { return s == null ? null : Double.valueOf(s.trim()); } catch (NumberFormatException e) { return null; } }
  static int intp(String s, int dflt) { try { return s == null ? dflt : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return dflt; } }

  static Map<String, Object> obj(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  static List<Object> map(Collection<?> l, Function<Object, Object> f) { return l.stream().map(f).collect(Collectors.toCollection(ArrayList::new)); }
  static List<Object> many(Object v) { return v instanceof List ? L(v) : v == null ? List.of() : List.of(v); }

  static List<Object> slice(List<Object> l, int start, int max) {
    int from = Math.min(Math.max(0, start), l.size());
    return new ArrayList<>(l.subList(from, (int) Math.min(l.size(), (long) from + Math.max(0, max))));
  }

  static Set<String> split(String s) {
    return s == null ? Set.of() : Arrays.stream(s.split(",")).map(x -> x.trim().toLowerCase()).collect(Collectors.toSet());
  }

  /** A value given by reference: the first of keys in a JSON object (ignoring case), or the value itself. */
  static String ref(Object v, String... keys) {
    if (!(v instanceof Map)) return S(v);
    for (String k : keys) for (Map.Entry<String, Object> e : M(v).entrySet()) if (k.equalsIgnoreCase(e.getKey()) && e.getValue() != null) return S(e.getValue());
    return null;
  }

  static String text(Object v) { return v instanceof List<?> l ? l.stream().map(JiraStub::S).collect(Collectors.joining(", ")) : S(v); }
  static String dec(String s) { try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; } }

  /** A small JSON reader (objects keep their order; integers read as Long) and writer. */
  static final class Json {
    private final String s;
    private int p;
    private Json(String s) { this.s = s; }

    static Object parse(String text) {
      Json j = new Json(text);
      try {
        Object v = j.value();
        if (j.more()) throw j.error();
        return v;
      } catch (IndexOutOfBoundsException e) { throw j.error(); }
    }

    private IllegalArgumentException error() {
      return new IllegalArgumentException(p < s.length() ? "Unexpected character ('" + s.charAt(p) + "') at position " + p : "Unexpected end-of-input");
    }

    private boolean more() {
      while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
      return p < s.length();
    }

    private boolean eat(char c) { return more() && s.charAt(p) == c && ++p > 0; }

    private Object value() {
      if (eat('{')) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (eat('}')) return m;
        do { more(); String k = string(); if (!eat(':')) throw error(); m.put(k, value()); } while (eat(','));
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
      if (more() && s.charAt(p) == '"') return string();
      for (String w : new String[]{"true", "false", "null"}) if (s.startsWith(w, p)) { p += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
      int start = p;
      while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0) p++;
      try {
        return s.substring(start, p).matches("-?\\d+") ? (Object) Long.valueOf(s.substring(start, p)) : Double.valueOf(s.substring(start, p));
      } catch (NumberFormatException e) { p = start; throw error(); }
    }

    private String string() {
      if (s.charAt(p) != '"') throw error();
      StringBuilder b = new StringBuilder();
      for (p++; s.charAt(p) != '"'; p++) {
        char c = s.charAt(p);
        if (c != '\\') b.append(c);
        else if ((c = s.charAt(++p)) == 'u') { b.append((char) Integer.parseInt(s.substring(p + 1, p + 5), 16)); p += 4; }
        else b.append(switch (c) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> c; });
      }
      p++;
      return b.toString();
    }

    static String write(Object v) {
      if (v instanceof Collection<?> l) return l.stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
      if (!(v instanceof Map<?, ?> m)) return v instanceof String x ? quote(x) : String.valueOf(v);
      StringJoiner j = new StringJoiner(",", "{", "}");
      m.forEach((k, x) -> j.add(quote(S(k)) + ":" + write(x)));
      return j.toString();
    }

    private static String quote(String x) {
      StringBuilder b = new StringBuilder("\"");
      for (char c : x.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
      return b.append('"').toString();
    }
  }
}
