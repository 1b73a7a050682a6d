/*
 * Answers GET requests with a JSON description of one user, found by the email given in the "user"
 * query parameter. doGet reads the user row through a parameterized query, then uses that row's id
 * in three more queries: the emails the user follows, the emails following the user, and the
 * thread ids the user subscribes to. The reply carries a numeric "code" (0 on success, 1 when an
 * SQLException is thrown, 2 when the parameter is absent) and a "response" holding either the user
 * map or a message. POST requests get no body.
 */
package API.user;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetails extends HttpServlet {

    private Connection myConn;
    private Statement myStmt;

    /**
     * Keeps the shared connection that every statement in doGet is created from; doGet makes its
     * own Statement under the same name and closes it after each request.
     */
    public UserDetails(Connection myConnect) {
        myConn = myConnect;
        try {
            myStmt = myConn.createStatement();
        } catch (SQLException e) {
            System.out.println("Error in UserDetails constructor");
        }

    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("application/json;charset=utf-8");
        JSONObject jsonResponse;
        jsonResponse = new JSONObject();
        String email = request.getParameter("user");
        try {
            try {
                // A missing parameter is raised as a JSONException so the handler below answers
                // with code 2 instead of querying.
                if (email == null) throw new JSONException("Arguments failed");
                Map<String, Object> responseMap = new HashMap<>();
                String sqlQuery = "SELECT * FROM users WHERE email=?";
                // Try-with-resources closes both statements when the request ends, and closing a
                // statement also closes its result sets.
                try (Statement myStmt = myConn.createStatement();
                     PreparedStatement emailStmt = myConn.prepareStatement(sqlQuery)) {
                    emailStmt.setString(1, email);
                    ResultSet myRes = emailStmt.executeQuery();
                    // first() returns false when no row matches the email; that case becomes an
                    // SQLException so the handler answers code 1.
                    if (!myRes.first()) {
                        throw new SQLException("Result is null");
                    }
                    jsonResponse.put("code", 0);
                    responseMap.put("email", myRes.getString("email"));
                    // about and username holding the literal text "null" are mapped to a null
                    // value, while name is checked for an SQL NULL and replaced by
                    // JSONObject.NULL.
                    responseMap.put("about", myRes.getString("about").equals("null")?null:myRes.getString("about"));
                    // Any stored value other than "0" counts as anonymous, so "1" gives true.
                    responseMap.put("isAnonymous", !myRes.getString("isAnonymous").equals("0"));
                    responseMap.put("username", myRes.getString("username").equals("null")?null:myRes.getString("username"));
                    responseMap.put("name", myRes.getString("name") != null? myRes.getString("name"):JSONObject.NULL);
                    String id = myRes.getString("id");
                    // The id is parsed so it is emitted as a JSON number; the raw string is still
                    // used to build the queries below.
                    responseMap.put("id", Integer.valueOf(id));
                    List<String> following = new ArrayList<>();
                    // In follows, id1 is the follower and id2 the followee, so joining users on
                    // id2 where id1 is this user yields the emails this user follows.
                    myRes = myStmt.executeQuery("SELECT email FROM follows f JOIN users u ON f.id2 = u.id WHERE f.id1=" + id + ";");
                    while (myRes != null && myRes.next()) {
                        following.add(myRes.getString("email"));
                    }
                    responseMap.put("following", following);
                    List<String> followers = new ArrayList<>();
                    // The reverse join, on id1 where id2 is this user, yields the emails of this
                    // user's followers.
                    myRes = myStmt.executeQuery("SELECT email FROM follows f JOIN users u ON f.id1 = u.id WHERE f.id2=" + id + ";");
                    while (myRes != null && myRes.next()) {
                        followers.add(myRes.getString("email"));
                    }
                    responseMap.put("followers", followers);
                    List<Integer> subscriptions = new ArrayList<>();
                    myRes = myStmt.executeQuery("SELECT thread FROM subscribes s WHERE s.user=" + id);
                    while (myRes != null && myRes.next()) {
                        subscriptions.add(Integer.valueOf(myRes.getString("thread")));
                    }
                    responseMap.put("subscriptions", subscriptions);
                    jsonResponse.put("response", responseMap);
                } catch (SQLException e) {
                    jsonResponse.put("code", 1);
                    jsonResponse.put("response", "Object is not exist");
                    System.out.println(e.getMessage());
                }

            } catch (JSONException e) {
                jsonResponse.put("code", 2);
                jsonResponse.put("response", "Arguments are not correct");
                System.out.println(e.getMessage());
            }
        } catch (JSONException e) {
            System.out.println(e.getMessage());
        }
        // The JSON object is written on success and on every handled error.
        response.getWriter().println(jsonResponse);
    }

    /**
     * POST is accepted but returns without writing a body.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        return;
    }
}
