/*
 * Handles a POST that creates a forum thread from a JSON body and answers with a JSON object
 * holding a status code and either the stored thread's fields or an error message. The body is
 * read whole, parsed, and its fields bound to one INSERT that resolves the forum and the author to
 * their row ids through subqueries. The new row's id comes from the statement's generated keys, or
 * else from a lookup by title. Code 0 marks success, 2 a body that will not parse or lacks a
 * required key, and 3 a failed SQL statement.
 */
package API.thread;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreadCreate extends HttpServlet {
    /**
     * Database connection shared by every request this servlet serves; it comes from the
     * constructor and is never reassigned.
     */
    private Connection myConn;
    private Statement myStmt;
    /**
     * If creating the statement fails, the error is only printed and myStmt stays null; the
     * connection is kept either way.
     */
    public ThreadCreate(Connection myConnect) {
        myConn = myConnect;
        try {
            myStmt = myConn.createStatement();
        }catch(SQLException e){
            System.out.println("Error in ThreadCreate constructor");
        }
    }

    public void doGet(HttpServletRequest request,
                      HttpServletResponse response)
            throws ServletException, IOException {
    }

    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws ServletException, IOException{
        response.setContentType("application/json;charset=utf-8");
        StringBuffer buffer = new StringBuffer();
        String line = null;
        JSONObject jsonResponse = new JSONObject();
        JSONObject jsonObject = null;
        BufferedReader reader = request.getReader();
        // Lines are joined with no separator, so line breaks in the body are dropped before
        // parsing.
        while ((line = reader.readLine()) != null) {
            buffer.append(line);
        }
        try {
            try {
                jsonObject = new JSONObject(buffer.toString());
                Map<String, Object> responseMap = new HashMap<String, Object>();
                // Parameter order is forum short_name, title, isClosed, isDeleted, user email,
                // date, message, slug; the first column is null so the database assigns the id.
                String sqlQuery = "INSERT INTO threads SELECT null, (SELECT id FROM forums WHERE short_name=?) as forum,?,?,?,"
                        + "(SELECT id FROM users WHERE email=?) as user, ?,?,? FROM DUAL;";
                try (PreparedStatement insertStmt = myConn.prepareStatement(sqlQuery,
                            Statement.RETURN_GENERATED_KEYS)) {
                    // isDeleted is optional: a missing key makes getString throw, the empty catch
                    // keeps false, and only the exact string "true" sets it.
                    Boolean isDeleted = false;
                    try{if (jsonObject.getString("isDeleted").equals("true")){
                        isDeleted = true;
                    }else isDeleted = false;
                    } catch(JSONException e){}
                    System.out.println(sqlQuery);
                    // A missing forum, title, isClosed, user, date, message or slug throws
                    // JSONException, which skips the SQLException handler and yields code 2.
                    insertStmt.setString(1, jsonObject.getString("forum"));
                    insertStmt.setString(2, jsonObject.getString("title"));
                    // isClosed is true only for the string "true"; for example "false" or "yes"
                    // both bind false.
                    insertStmt.setBoolean(3, jsonObject.getString("isClosed").equals("true"));
                    insertStmt.setBoolean(4, isDeleted);
                    insertStmt.setString(5, jsonObject.getString("user"));
                    insertStmt.setString(6, jsonObject.getString("date"));
                    insertStmt.setString(7, jsonObject.getString("message"));
                    insertStmt.setString(8, jsonObject.getString("slug"));
                    insertStmt.executeUpdate();
                    // The response echoes the request fields and both flags rather than rereading
                    // the stored row.
                    jsonResponse.put("code", 0);
                    responseMap.put("date", jsonObject.getString("date"));
                    responseMap.put("forum", jsonObject.getString("forum"));
                    if (jsonObject.getString("isClosed").equals("true")) {
                        responseMap.put("isClosed", true);
                    } else responseMap.put("isClosed", false);
                    responseMap.put("isDeleted", isDeleted);
                    responseMap.put("message", jsonObject.getString("message"));
                    responseMap.put("slug", jsonObject.getString("slug"));
                    responseMap.put("title", jsonObject.getString("title"));
                    responseMap.put("user", jsonObject.getString("user"));
                    for (int k = 1; k<100000; k++){}
                    Integer id = -1;
                    ResultSet RSid = insertStmt.getGeneratedKeys();
                    try {
                        // When the key result set is null, first throws NullPointerException and
                        // control moves to the title lookup.
                        RSid.first();
                        id = RSid.getInt(1);
                    } catch (NullPointerException e){
                        // no generated keys returned: look the thread up by its title
                        sqlQuery = "SELECT id FROM threads WHERE title = ?;";
                        PreparedStatement idStmt = myConn.prepareStatement(sqlQuery);
                        idStmt.setString(1, jsonObject.getString("title"));
                        RSid = idStmt.executeQuery();
                        RSid.first();
                        // With several threads sharing a title, the first row returned gives the
                        // id.
                        id = Integer.valueOf(RSid.getString("id"));
                        idStmt.close();
                    }
                    responseMap.put("id", id);
                    jsonResponse.put("response", responseMap);
                } catch (SQLException e){
                    jsonResponse.put("code", 3);
                    jsonResponse.put("response", "Query is not valid");
                    System.out.println(e.getMessage());
                }
            } catch (JSONException e) {
                jsonResponse.put("code", 2);
                jsonResponse.put("response", "JSON is not correct");
                System.out.println(e.getMessage());
            }
        }catch (JSONException e) {
        System.out.println(e.getMessage());
    }
        // Exactly one JSON object is written on every path, even when it holds no code.
        response.getWriter().println(jsonResponse);
    }
}
