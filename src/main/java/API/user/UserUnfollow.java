/*
 * Handles POST requests that remove a follow between two users. The JSON body names a "follower"
 * and a "followee" by email. Both are resolved to ids through one parameterized query, and the
 * follows row pairing them is deleted. The follower's user row, follow lists and subscriptions are
 * then read back and returned under code 0. SQL errors give code 3 and a malformed body or missing
 * key gives code 2. GET requests get no body.
 */
package API.user;

import java.io.BufferedReader;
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

public class UserUnfollow extends HttpServlet {
    private Connection myConn;
    private Statement myStmt;

    /**
     * Keeps the shared connection; doPost creates and closes its own statements from it on each
     * request.
     */
    public UserUnfollow(Connection myConnect) {
        myConn = myConnect;
        try {
            myStmt = myConn.createStatement();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        return;
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("application/json;charset=utf-8");
        // Body lines are joined without separators, which JSON parsing does not need.
        StringBuffer buffer = new StringBuffer();

        String line = null;
        JSONObject jsonResponse;
        JSONObject jsonObject=null;
        jsonResponse = new JSONObject();
        String id1 = "", id2 = "";
        BufferedReader reader = request.getReader();
        while ((line = reader.readLine()) != null) {
            buffer.append(line);
        }
        String data = buffer.toString();

        try {
            try {
                // A malformed body, or a missing key in getString below, throws JSONException and
                // is answered with code 2.
                jsonObject = new JSONObject(data);
                Map<String, Object> responseMap = new HashMap<>();
                try (Statement myStmt = myConn.createStatement();
                     PreparedStatement idStmt = myConn.prepareStatement("SELECT id FROM users WHERE email = ?")) {
                    // One prepared statement resolves both emails, with parameter 1 rebound before
                    // each execution.
                    idStmt.setString(1, jsonObject.getString("follower"));
                    ResultSet myRes = idStmt.executeQuery();
                    if(myRes!=null && myRes.next()) {
                        id1 = myRes.getString("id");
                    }
                    idStmt.setString(1, jsonObject.getString("followee"));
                    myRes = idStmt.executeQuery();
                    if(myRes!=null && myRes.next()) {
                        id2 = myRes.getString("id");
                    }
                    // An unmatched email leaves its id empty; the bare SQLException carries error
                    // code 0, mapped to "Follower or followee is not exists".
                    if(id1.equals("") || id2.equals("")) throw new SQLException();
                    // Deleting zero rows is not an error, so unfollowing a pair that was never
                    // linked still answers with code 0.
                    myStmt.executeUpdate("DELETE FROM follows WHERE id1=" + id1 + " and id2=" + id2 );

                    // The follower's row is read after the delete, so the "following" list no
                    // longer contains the followee.
                    String sqlQuery = "SELECT * FROM users WHERE id=" + id1 + ";";
                    myRes = myStmt.executeQuery(sqlQuery);
                    if (!myRes.first()) {
                        throw new SQLException("Result is null");
                    }
                    jsonResponse.put("code", 0);
                    responseMap.put("about", myRes.getString("about"));
                    responseMap.put("email", myRes.getString("email"));
                    responseMap.put("name", myRes.getString("name"));
                    // false only for exactly "0"; any other value, including NULL, gives true.
                    if("0".equals(myRes.getString("isAnonymous"))) {
                        responseMap.put("isAnonymous", false);
                    } else {
                        responseMap.put("isAnonymous", true);
                    }
                    responseMap.put("username", myRes.getString("username"));

                    // The id stays the lookup string, so it is serialized as a JSON string.
                    responseMap.put("id", id1);

                    List<String> following = new ArrayList<>();
                    // Joining users on id2 where id1 is the follower lists whom the follower still
                    // follows.
                    myRes = myStmt.executeQuery("SELECT email FROM follows f JOIN users u ON f.id2 = u.id WHERE f.id1=" + id1 + ";");
                    while (myRes != null && myRes.next()) {
                        following.add(myRes.getString("email"));
                    }
                    responseMap.put("following", following);

                    List<String> followers = new ArrayList<>();
                    // Joining on id1 where id2 is the follower lists this user's followers.
                    myRes = myStmt.executeQuery("SELECT email FROM follows f JOIN users u ON f.id1 = u.id WHERE f.id2=" + id1 + ";");
                    while (myRes != null && myRes.next()) {
                        followers.add(myRes.getString("email"));
                    }
                    responseMap.put("followers", followers);
                    List<Integer> subscriptions = new ArrayList<>();
                    // Each subscribes row for the user adds its thread value, parsed as an
                    // integer.
                    myRes = myStmt.executeQuery("SELECT thread FROM subscribes s WHERE s.user=" + id1);
                    while (myRes != null && myRes.next()) {
                        subscriptions.add(Integer.valueOf(myRes.getString("thread")));
                    }
                    responseMap.put("subscriptions", subscriptions);
                    jsonResponse.put("response", responseMap);
                } catch (SQLException e) {
                    jsonResponse.put("code", 3);
                    // The message is chosen by vendor error code as in the follow handler; codes
                    // other than 1062 and 0 leave "response" unset.
                    if (e.getErrorCode() == 1062) jsonResponse.put("response", "This rule is exist");
                    if (e.getErrorCode() == 0) jsonResponse.put("response", "Follower or followee is not exists");
                    System.out.println(e.getMessage() + e.getErrorCode());
                }
            } catch (JSONException e) {
                jsonResponse.put("code", 2);
                jsonResponse.put("response", "JSON is not correct");
                System.out.println(e.getMessage());
            }
        } catch (JSONException e) {
            System.out.println(e.getMessage());
        }
        // The JSON object is written on success and on every handled error.
        response.getWriter().println(jsonResponse);
    }
}
