/*
 * Handles a POST whose JSON body names a user by email and gives new "about" and "name" values: it
 * updates that row, reads it back, and replies with a JSON profile that includes following emails,
 * follower emails and subscribed thread ids. The reply's "code" is 0 on success, 1 when a SQL step
 * fails or no row matches the email, and 2 when the body is not valid JSON or lacks a required
 * key. The connection comes from the constructor and is shared by all requests, while each request
 * opens and closes its own statements.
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

public class UserUpdate extends HttpServlet {
    private Connection myConn = null;
    private Statement myStmt = null;

    /**
     * Keeps the given connection for every later request; if creating a statement fails, the
     * message is printed and construction still completes.
     */
    public UserUpdate(Connection myConnect) {
        myConn = myConnect;
        try {
            myStmt = myConn.createStatement();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("application/json;charset=utf-8");
        StringBuffer sb = new StringBuffer();
        String line = null;
        JSONObject jsonResponse = new JSONObject();
        JSONObject jsonObject = null;

        BufferedReader reader = request.getReader();

        // Joins the body lines without separators, which JSON parsing tolerates because line
        // breaks are only whitespace there.
        while((line = reader.readLine())!= null) {
            sb.append(line);
        }
        try{
            try{
                jsonObject = new JSONObject(sb.toString());
                Map<String, Object> responseMap = new HashMap<>();
                if (!jsonObject.has("isAnonymous")){
                    jsonObject.put("isAnonymous", "false");
                }
                String sqlQuery = "UPDATE users SET  about = ?," +
                        " name = ?" +
                        " WHERE email = ?";
                // The local statements close when this block ends, on success or failure, so
                // result sets from earlier requests are not left open.
                try (Statement myStmt = myConn.createStatement();
                     PreparedStatement updateStmt = myConn.prepareStatement(sqlQuery);
                     PreparedStatement selectStmt = myConn.prepareStatement("SELECT * FROM users WHERE email=?;")) {
                    // A missing key makes getString throw JSONException, which this block does not
                    // catch, so it reaches the handler that replies with code 2.
                    String about = jsonObject.getString("about");
                    String name = jsonObject.getString("name");
                    String user = jsonObject.getString("user");
                    System.out.println(sqlQuery);
                    updateStmt.setString(1, about);
                    updateStmt.setString(2, name);
                    updateStmt.setString(3, user);
                    updateStmt.executeUpdate();
                    selectStmt.setString(1, jsonObject.getString("user"));
                    ResultSet myRes = selectStmt.executeQuery();
                    // The SELECT runs after the UPDATE, so the reply shows the stored values; an
                    // email with no row gives no first row here.
                    if (myRes.first()){
                        jsonResponse.put("code", 0);
                        responseMap.put("about", myRes.getString("about"));
                        responseMap.put("email", myRes.getString("email"));
                        responseMap.put("name", myRes.getString("name"));
                        // Only the stored string "0" maps to false; any other value, including
                        // null, maps to true.
                        if ("0".equals(myRes.getString("isAnonymous")))
                            responseMap.put("isAnonymous", false);
                        else
                            responseMap.put("isAnonymous", true);

                        responseMap.put("username", myRes.getString("username"));
                        String id = myRes.getString("id");
                        // A stored id such as "42" becomes the number 42 in the reply, while the
                        // string form is spliced into the follow and subscription queries below.
                        responseMap.put("id", Integer.valueOf(id));
                        List<String> following = new ArrayList<>();
                        // Following means follows rows where this user is id1, and the email is
                        // taken from the user in id2; the followers query swaps the two columns.
                        myRes = myStmt.executeQuery("SELECT email FROM follows f JOIN users u ON f.id2 = u.id WHERE f.id1="+id+";");
                        while (myRes != null && myRes.next()){
                            following.add(myRes.getString("email"));
                        }
                        responseMap.put("following", following);
                        List<String> followers = new ArrayList<>();
                        myRes = myStmt.executeQuery("SELECT email FROM follows f JOIN users u ON f.id1 = u.id WHERE f.id2="+id+";");
                        while (myRes != null && myRes.next()){
                            followers.add(myRes.getString("email"));
                        }
                        responseMap.put("followers", followers);
                        List<Integer> subscriptions = new ArrayList<>();
                        myRes = myStmt.executeQuery("SELECT thread FROM subscribes s WHERE s.user="+id);
                        while (myRes != null && myRes.next()){
                            subscriptions.add(Integer.valueOf(myRes.getString("thread")));
                        }
                        responseMap.put("subscriptions", subscriptions);
                        jsonResponse.put("response", responseMap);
                    } else {
                        // Throwing here routes the no-match case into the same code 1 reply as a
                        // database error.
                        throw new SQLException("Result is null");
                    }
                } catch (SQLException e) {
                    jsonResponse.put("code", 1);
                    // This reads "user" again, so if that key is missing the JSONException goes
                    // past the inner handler to the outermost catch.
                    jsonResponse.put("response", "User with email: " + jsonObject.getString("user") + " is not exist");
                    System.out.println(e.getMessage() + e.getErrorCode());
                }
            } catch (JSONException e) {
                jsonResponse.put("code", 2);
                jsonResponse.put("response", "JSON is not correct");
                System.out.println(e.getMessage());
            }
        }catch (JSONException e) {
            // Catches JSON failures raised while the error replies are being built, so the method
            // still writes whatever jsonResponse holds.
            System.out.println(e.getMessage());
        }
        // Runs on every path, so the client always gets a JSON body, and it can be an empty
        // object.
        response.getWriter().println(jsonResponse);
    }
}
