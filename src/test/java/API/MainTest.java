/*
 * Integration tests that start the real server on a free port against the database from
 * Main.connect, call its endpoints over HTTP, and check both the JSON answers and the rows left in
 * the tables. Before each test the tables are truncated and reseeded with two users, one forum and
 * one subscription row for the first user. call sends a single GET or POST and parses the reply as
 * JSON, and callTogether sends many calls at once to check that each endpoint still answers code 0
 * when requests run concurrently on the shared connection. The error tests check pairs of code and
 * response text for missing arguments, unknown users, repeated follows and malformed bodies.
 */
package API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainTest {
    /**
     * The same connection is handed to every servlet, so the tests' own queries and the server's
     * queries go through one Connection.
     */
    private static Connection myConn;
    private static Server server;
    /**
     * Prefix for every request URL, built in start from the port that was actually bound.
     */
    private static String base;
    /**
     * Ids are read back from the database in every seed instead of being assumed.
     */
    private static int userA, userB;

    @BeforeClass
    public static void start() throws Exception {
        myConn = Main.connect();
        // Port 0 lets the system pick a free port. The Server(int) constructor creates a
        // ServerConnector, and the next line casts to it to read the bound port.
        server = Main.createServer(0, myConn);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/db/api/";
    }

    @AfterClass
    public static void stop() throws Exception {
        // The server stops before the connection closes, so no servlet is left holding a closed
        // connection.
        server.stop();
        myConn.close();
    }

    @Before
    public void seed() throws Exception {
        Statement myStmt = myConn.createStatement();
        // Every test starts from the same rows no matter which tests ran before it.
        for (String table : new String[] {"users", "follows", "forums", "threads", "subscribes"}) {
            myStmt.executeUpdate("TRUNCATE " + table);
        }
        myStmt.executeUpdate("INSERT INTO users (email, about, name, username) VALUES"
                + " ('a@mail.ru', 'hello', 'Ann', 'ann'), ('b@mail.ru', 'hi', 'Bob', 'bob')");
        myStmt.executeUpdate("INSERT INTO forums (short_name) VALUES ('forum1')");
        userA = id("SELECT id FROM users WHERE email = 'a@mail.ru'");
        userB = id("SELECT id FROM users WHERE email = 'b@mail.ru'");
        // The row is inserted by position as user id, then 7, and several tests expect that 7 in
        // the subscriptions array.
        myStmt.executeUpdate("INSERT INTO subscribes VALUES (" + userA + ", 7)");
    }

    /**
     * Returns the first column of the first row, or -1 when there is no row. Tests use it for both
     * ids and counts, since count(*) always yields exactly one row.
     */
    private static int id(String sql) throws Exception {
        ResultSet myRes = myConn.createStatement().executeQuery(sql);
        return myRes.next() ? myRes.getInt(1) : -1;
    }

    private static JSONObject call(String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        // With a null body the builder's default GET is sent; otherwise the body is POSTed.
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body));
        // The reply must be JSON, because anything else throws JSONException and fails the test.
        return new JSONObject(HttpClient.newHttpClient()
                .send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    // sends the calls at once, one per body, as concurrent clients do
    private static List<JSONObject> callTogether(String path, List<String> bodies) throws Exception {
        // The pool has one thread per body, so all calls are in flight together. invokeAll waits
        // for every call to finish, and get rethrows any failure wrapped in ExecutionException.
        ExecutorService pool = Executors.newFixedThreadPool(bodies.size());
        List<Callable<JSONObject>> calls = new ArrayList<>();
        for (String body : bodies) calls.add(() -> call(path, body));
        List<JSONObject> answers = new ArrayList<>();
        for (Future<JSONObject> answer : pool.invokeAll(calls)) answers.add(answer.get());
        pool.shutdown();
        return answers;
    }

    private static void assertAllCode0(List<JSONObject> answers) throws Exception {
        // The assertion message is the whole answer, so a failure shows the error text the server
        // returned.
        for (JSONObject answer : answers) assertEquals(answer.toString(), 0, answer.getInt("code"));
    }

    private static void assertAnswer(int code, String response, JSONObject answer) throws Exception {
        assertEquals(code, answer.getInt("code"));
        assertEquals(response, answer.getString("response"));
    }

    @Test
    public void detailsListsFollowsAndSubscriptions() throws Exception {
        // id1 is the follower and id2 the followee, as the checks below show: the first user's
        // following list holds the second user, and the second user's followers list holds the
        // first.
        myConn.createStatement().executeUpdate("INSERT INTO follows (id1, id2) VALUES (" + userA + ", " + userB + ")");
        JSONObject user = call("user/details/?user=a@mail.ru", null).getJSONObject("response");
        assertEquals(userA, user.getInt("id"));
        assertEquals("hello", user.getString("about"));
        assertEquals("b@mail.ru", user.getJSONArray("following").getString(0));
        assertEquals(7, user.getJSONArray("subscriptions").getInt(0));
        user = call("user/details/?user=b@mail.ru", null).getJSONObject("response");
        assertEquals("a@mail.ru", user.getJSONArray("followers").getString(0));
        // Twenty GETs for the same user at once, since every body in nCopies is null.
        assertAllCode0(callTogether("user/details/?user=a@mail.ru", Collections.nCopies(20, null)));
    }

    @Test
    public void followStoresTheRule() throws Exception {
        JSONObject answer = call("user/follow/", "{\"follower\": \"a@mail.ru\", \"followee\": \"b@mail.ru\"}");
        assertEquals(0, answer.getInt("code"));
        assertEquals("b@mail.ru", answer.getJSONObject("response").getJSONArray("following").getString(0));
        assertEquals(7, answer.getJSONObject("response").getJSONArray("subscriptions").getInt(0));
        // Exactly one follow row must exist, with the first user as follower.
        assertEquals(1, id("SELECT count(*) FROM follows WHERE id1 = " + userA + " AND id2 = " + userB));
        // The seq_1_to_20 table yields rows 1 to 20, which creates users u1 to u20.
        myConn.createStatement().executeUpdate("INSERT INTO users (email, about, username)"
                + " SELECT CONCAT('u', seq, '@mail.ru'), '', '' FROM seq_1_to_20");
        List<String> rules = new ArrayList<>();
        // Twenty different followers of the same followee are sent together, so each insert is a
        // distinct rule.
        for (int i = 1; i <= 20; i++) rules.add("{\"follower\": \"u" + i + "@mail.ru\", \"followee\": \"a@mail.ru\"}");
        assertAllCode0(callTogether("user/follow/", rules));
    }

    @Test
    public void unfollowDeletesTheRule() throws Exception {
        myConn.createStatement().executeUpdate("INSERT INTO follows (id1, id2) VALUES (" + userA + ", " + userB + ")");
        JSONObject answer = call("user/unfollow/", "{\"follower\": \"a@mail.ru\", \"followee\": \"b@mail.ru\"}");
        assertEquals(0, answer.getInt("code"));
        // After the only rule is removed, the following list is empty but the subscriptions list
        // is unaffected.
        assertEquals(0, answer.getJSONObject("response").getJSONArray("following").length());
        assertEquals(7, answer.getJSONObject("response").getJSONArray("subscriptions").getInt(0));
        assertEquals(0, id("SELECT count(*) FROM follows"));
        // The rule is already gone, so all twenty concurrent unfollows must still answer code 0;
        // unfollowing a missing rule is not an error.
        assertAllCode0(callTogether("user/unfollow/", Collections.nCopies(20, "{\"follower\": \"a@mail.ru\", \"followee\": \"b@mail.ru\"}")));
    }

    @Test
    public void updateProfileStoresAboutAndName() throws Exception {
        String profile = "{\"about\": \"new\", \"name\": \"Anna\", \"user\": \"a@mail.ru\"}";
        JSONObject answer = call("user/updateProfile/", profile);
        assertEquals(0, answer.getInt("code"));
        assertEquals("new", answer.getJSONObject("response").getString("about"));
        assertEquals("Anna", answer.getJSONObject("response").getString("name"));
        assertEquals(7, answer.getJSONObject("response").getJSONArray("subscriptions").getInt(0));
        // Twenty identical updates run at once. Afterwards exactly one row for the first user must
        // hold the new about and name.
        assertAllCode0(callTogether("user/updateProfile/", Collections.nCopies(20, profile)));
        assertEquals(1, id("SELECT count(*) FROM users WHERE about = 'new' AND name = 'Anna' AND id = " + userA));
    }

    @Test
    public void threadCreateInsertsTheThread() throws Exception {
        JSONObject thread = call("thread/create/", "{\"forum\": \"forum1\", \"title\": \"Hi\", \"isClosed\": true,"
                + " \"user\": \"a@mail.ru\", \"date\": \"2014-01-01 00:00:01\", \"message\": \"m\", \"slug\": \"hi\"}")
                .getJSONObject("response");
        // The answer shows the forum's short name and an isDeleted value of false, even though the
        // request carried no isDeleted field.
        assertTrue(thread.getBoolean("isClosed"));
        assertFalse(thread.getBoolean("isDeleted"));
        assertEquals("forum1", thread.getString("forum"));
        // The stored row refers to the forum and the user by their numeric ids, not by short name
        // and email, and its id must equal the id in the answer.
        assertEquals(thread.getInt("id"), id("SELECT id FROM threads WHERE title = 'Hi' AND isClosed AND NOT isDeleted"
                + " AND user = " + userA + " AND forum = " + id("SELECT id FROM forums")
                + " AND date = '2014-01-01 00:00:01' AND message = 'm' AND slug = 'hi'"));
        // An unknown forum short name is refused with code 3, and the count check below confirms
        // that no second row was written.
        assertAnswer(3, "Query is not valid", call("thread/create/", "{\"forum\": \"nope\", \"title\": \"Hi\", \"isClosed\": true,"
                + " \"user\": \"a@mail.ru\", \"date\": \"2014-01-01 00:00:01\", \"message\": \"m\", \"slug\": \"hi\"}"));
        assertEquals(1, id("SELECT count(*) FROM threads"));
    }

    @Test
    public void detailsNeedsAKnownUser() throws Exception {
        // Without a user parameter the answer is code 2; an unknown user gives code 1.
        assertAnswer(2, "Arguments are not correct", call("user/details/", null));
        assertAnswer(1, "Object is not exist", call("user/details/?user=x@mail.ru", null));
    }

    @Test
    public void followRefusesRepeatedAndUnknownUsers() throws Exception {
        String rule = "{\"follower\": \"a@mail.ru\", \"followee\": \"b@mail.ru\"}";
        // The first follow's answer is not checked; only the identical second request must be
        // refused.
        call("user/follow/", rule);
        assertAnswer(3, "This rule is exist", call("user/follow/", rule));
        String unknown = "{\"follower\": \"x@mail.ru\", \"followee\": \"b@mail.ru\"}";
        assertAnswer(3, "Follower or followee is not exists", call("user/follow/", unknown));
        // Unfollow reports an unknown follower with the same code and text as follow.
        assertAnswer(3, "Follower or followee is not exists", call("user/unfollow/", unknown));
    }

    @Test
    public void updateOfUnknownUserFails() throws Exception {
        assertAnswer(1, "User with email: x@mail.ru is not exist",
                call("user/updateProfile/", "{\"about\": \"new\", \"name\": \"X\", \"user\": \"x@mail.ru\"}"));
    }

    @Test
    public void badBodiesAreRefused() throws Exception {
        assertAnswer(2, "JSON is not correct", call("user/follow/", "not json"));
        // Valid JSON that lacks required fields gets the same code 2 answer as text that is not
        // JSON at all.
        assertAnswer(2, "JSON is not correct", call("user/updateProfile/", "{\"user\": \"a@mail.ru\"}"));
        assertAnswer(2, "JSON is not correct", call("thread/create/", "{\"forum\": \"forum1\"}"));
    }
}
