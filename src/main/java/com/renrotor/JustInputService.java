/*
 * Serves a word-lookup and personal-dictionary service over the Luna bus, backed by a single
 * SQLite connection that the constructor opens. The constructor also loads the persisted
 * study-mode flag. Each incoming message is answered with a JSON reply. get turns per-character
 * key objects into a union of prefix-matching subqueries and returns one page of five words along
 * with a total count. put records use of a word, but only while study mode is on. toggleStudyMode
 * flips the in-memory flag and writes it back to the config table, so the connection and the flag
 * are shared by every call.
 */
package com.renrotor;

import com.palm.luna.LSException;
import com.palm.luna.service.LunaServiceThread;
import com.palm.luna.service.LunaServiceThread.PublicMethod;
import com.palm.luna.service.ServiceMessage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JustInputService extends LunaServiceThread {
	private String version = "1.2.4";
	/**
	 * The path can be overridden with the dbFile system property; otherwise the built-in default
	 * is used.
	 */
	private String dbFile = System.getProperty("dbFile", "/usr/palm/frameworks/mojo/justinput/JustInput.db");
	private Connection conn;
	private boolean studyMode = false;

	public JustInputService() throws ClassNotFoundException, SQLException{
		//load driver
		Class.forName("org.sqlite.JDBC");

		//make conn to sqlite
		conn = DriverManager.getConnection("jdbc:sqlite://" + dbFile);
		// The config table must hold a studyMode row. Any value other than "true" leaves study
		// mode off.
		String studyMode = fetchStudyMode();

		if (studyMode.equals("true")){
			setStudyMode(true);
		} 
		else{
			setStudyMode(false);
		}
	}

	@PublicMethod
	public void get(final ServiceMessage message) throws org.json.JSONException, LSException, SQLException, ClassNotFoundException {
		// Each query element needs a string "q" and a string "full". Offset and isWb must also be
		// present, because getInt and getBoolean throw when they are missing.
		JSONArray query = message.getJSONPayload().getJSONArray("query");
		int offset = message.getJSONPayload().getInt("offset");    	
		boolean isWb = message.getJSONPayload().getBoolean("isWb");    	

		JSONObject reply = buildQuery(query, isWb, offset);
		reply.put("studyMode", studyMode);
		message.respond(reply.toString());
	}

	//put as words into personal dictionary
	@PublicMethod
	public void put(final ServiceMessage message) throws org.json.JSONException, LSException, SQLException, ClassNotFoundException {
		long start = System.currentTimeMillis();
		JSONArray query = message.getJSONPayload().getJSONArray("query");    		    	
		execPut(query);
		JSONObject reply = new JSONObject();
		long end = System.currentTimeMillis();
		// The reply carries only the elapsed milliseconds, whether or not execPut changed
		// anything.
		reply.put("ms", (end-start));
		message.respond(reply.toString());
	}

	@PublicMethod
	public void version(final ServiceMessage message) throws org.json.JSONException, LSException, SQLException, ClassNotFoundException{
		JSONObject reply = new JSONObject();    	    	    	    	    	    	
		message.respond(reply.put("version", version).toString());
	}

	@PublicMethod
	public void status(final ServiceMessage message) throws org.json.JSONException, LSException, SQLException, ClassNotFoundException{
		JSONObject reply = new JSONObject();
		message.respond(reply.put("status", "true").toString()); 
	}

	@PublicMethod
	public void toggleStudyMode(final ServiceMessage message) throws org.json.JSONException, LSException, SQLException, ClassNotFoundException {
		String sql, studyMode;

		// The in-memory flag flips first, then the new value is written to config so the
		// constructor reads it back on the next start.
		if (getStudyMode()){
			studyMode = "false";
			setStudyMode(false);
		} else {
			studyMode = "true";
			setStudyMode(true);
		}

		// Only the literals "true" or "false" are ever concatenated here.
		sql = "update config set value = '" + studyMode + "' where field = 'studyMode'";
		Statement stmt = conn.createStatement();
		stmt.executeUpdate(sql);
		stmt.close();

		JSONObject reply = new JSONObject();
		message.respond(reply.put("studyMode", studyMode).toString());

	}

	private String fetchStudyMode() throws SQLException{
		String sql = "select value from config where field = 'studyMode'";
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		String studyMode;
		// Reads only the first row, and the result of next() is not checked.
		rs.next();
		studyMode = rs.getString("value");
		rs.close();
		stmt.close();
		return studyMode;
	}

	/**
	 * 
	 * @param query - key objects, one per Chinese character
	 * @param isWb - true if wubi type requested, false if pinyin type requested
	 * @param offset - pagination offset
	 * @return - JSONObject - words, count and elapsed ms
	 * @throws org.json.JSONException
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	private JSONObject buildQuery(JSONArray query, boolean isWb, int offset) throws org.json.JSONException, SQLException, ClassNotFoundException {
		long start = System.currentTimeMillis();
		String sql, cntSql, subSqlFormat, subSql = new String();
		int queryLength = query.length();
		subSqlFormat = "select value, rank from words where %s";

		//sql around
		if (isWb){
			// Wubi results are ordered by rank alone, while pinyin results put longer values first
			// and then order by rank.
			sql = "select value, rank from (%s) order by rank desc limit 5 offset ?;"; 
		} 
		else{
			sql = "select value, rank from (%s) order by length(value) desc, rank desc limit 5 offset ?;";
		}   

		JSONArray queryConditions= new JSONArray();		
		cntSql = "select count(*) as cnt from (%s);";


		//one sub query per prefix length, longest first
		do {
			String subCondition = new String();
			// Only the first queryLength entries are used, so each pass drops the last character.
			for (int i=0; i < queryLength; i++){
				JSONObject py = query.getJSONObject(i);
				String key = py.getString("q");
				String column;
				String logical = new String(); 
				if (i==0){
					column = "key";
				} 
				else {
					logical = " and ";
					column = "key" + i;
				}


				if (py.getString("full").equals("true")){
					subCondition += logical + String.format(" ( %s = ? ) ", column);
					queryConditions.put(key);
				} 
				else {
					// Partial keys are matched as a half-open range [key, nextPrefix), which
					// selects every key starting with that prefix.
					subCondition  += logical +String.format(" ( %s >= ? and %s < ? ) ", column, column);
					queryConditions.put(key);
					queryConditions.put(getNextPrefixKey(key));        			
				} 
			}    		

			//FIXME: limited key length up to 5 only        		
			if (queryLength > 0 && queryLength < 6){
				subCondition += " and key" + queryLength + " is null";
			}

			//trim surrounding whitespace
			subCondition = subCondition.trim();    		

			//append sub query
			subSql += String.format(subSqlFormat, subCondition);        		

			//if multiple sql segment then adds union statement
			if (queryLength > 1){
				subSql += " union all ";
			}    	
		} while (--queryLength > 0);


		// The same union is embedded in both statements. The count has no offset placeholder, so
		// it binds only the conditions.
		sql = String.format(sql, subSql);
		cntSql = String.format(cntSql, subSql);

		JSONObject reply = new JSONObject();
		JSONArray words = new JSONArray();
		PreparedStatement pstmt = conn.prepareStatement(sql);
		PreparedStatement cstmt = conn.prepareStatement(cntSql);

		//query condtions setting
		for (int i=0; i < queryConditions.length(); i++){
			pstmt.setString(i+1, queryConditions.getString(i));	
			cstmt.setString(i+1, queryConditions.getString(i));
		}

		//set pagination offset
		pstmt.setInt(queryConditions.length() + 1, offset);

		ResultSet rs = pstmt.executeQuery();

		while(rs.next()){
			words.put(rs.getString("value"));
		}	

		rs.close();
		pstmt.close();
		rs = cstmt.executeQuery();
		// Stays empty only if the count returns no row. The count is passed back as a string.
		String count = new String();
		while(rs.next()){
			count = rs.getString("cnt");
		}
		rs.close();
		cstmt.close();

		long end = System.currentTimeMillis();    		
		reply.put("count", count);            	
		reply.put("ms", (end-start));       
		reply.put("words", words);	
		return reply;
	}

	private void execPut(JSONArray query) throws org.json.JSONException, SQLException{  	
		// Outside study mode nothing is read or written.
		if (getStudyMode()){
			String sql;
			String whole = new String();

			//combining whole Chinese characters for searching
			for (int i=0; i < query.length(); i++){
				JSONObject set = query.getJSONObject(i);
				whole += set.getString("q");
			}			

			sql = "select rowid, rank, score from words where value = ?;";
			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, whole);
			ResultSet rs = stmt.executeQuery();

			boolean newWord;        		
			int rank=0,  score=0 , rowid=0;    		

			// Only the first row whose value equals the joined characters is used.
			if (rs.next()){
				rank = rs.getInt("rank");
				score = rs.getInt("score");
				rowid = rs.getInt("rowid");
				newWord = false;
			}
			else{
				newWord = true;
			}        		

			rs.close();
			stmt.close();    		

			//insert case
			if (newWord){
				String subCondition;
				String word;
				int currKeySize = 0;
				JSONArray keys = new JSONArray();

				for (int i=0; i < query.length() && currKeySize <= 5 ; i++){
					subCondition = new String();

					JSONObject set = query.getJSONObject(i);
					word = set.getString("q");
					JSONArray queryKeys = set.getJSONArray("k");
					String tempKey;
					String tempColumn;
					JSONArray queryConditions = new JSONArray();    	
					String rangeSqlFormat = " (%s >= ? and %s < ? ) ";
					// %s is immediately followed by "value = ?" because each range condition adds
					// its own trailing " and ".
					sql = "select key, key1, key2, key3, key4, key5 from words where %s value = ?;";    			

					for (int k=0; k < queryKeys.length(); k++){
						tempKey = queryKeys.getString(k);    		

						if (k>0){
							tempColumn = "key" + k;
						}
						else{
							tempColumn = "key";
						}

						subCondition += String.format(rangeSqlFormat, tempColumn, tempColumn);
						subCondition += " and ";

						//query condition 
						queryConditions.put(tempKey);
						queryConditions.put(getNextPrefixKey(tempKey));    			    		    			
					}    		    		    		

					//complete sql format 
					sql = String.format(sql, subCondition);
					stmt = conn.prepareStatement(sql);

					//bind condition 
					for (int k=0; k < queryConditions.length(); k++){
						stmt.setString(k+1, queryConditions.getString(k));
					}	    	
					stmt.setString(queryConditions.length()+1, word);
					rs = stmt.executeQuery();
					String key;
					int maxKeySize = word.length();

					for(int z=0; rs.next() && currKeySize <= 5 && maxKeySize > z; z++){
						keys.put(rs.getString("key"));
						currKeySize++;		    			

						// Copies key1..key5 in order, stopping at the first null or once the
						// six-key cap is reached.
						for (int j=1; j < 6; j++){
							key = rs.getString("key" + j);
							if (currKeySize <= 5 && key != null){
								keys.put(key);
								currKeySize++;
							} else break;
						}    			
					}
					rs.close();
					stmt.close();
				}

				//make up 'whole' insert into dictionary
				sql = "insert into words(value, key, key1, key2, key3, key4, key5, rank, score, user_define) values (?, ?, ?, ?, ?, ?, ?, 1, 0, 1);";            		
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, whole);
				// The six key columns are filled in gathered order, and any unused ones are bound
				// to NULL. A new word starts with rank 1 and score 0, and is flagged user_define.
				for (int i=0; i < 6; i++){
					if (i < currKeySize){
						stmt.setString(i+2, keys.getString(i));
					}
					else{
						stmt.setNull(i+2, Types.NULL);
					}
				}    		
				stmt.execute();
				stmt.close();
			}        	
			//update score
			else{    					
				// A word stops climbing at rank 999. Score counts repeat uses: from 0 or 1 it is
				// incremented, and at 2 the rank rises by one and the score resets. Starting from
				// score 0, the third put raises the rank.
				if (rank < 999){
					if (score >= 2){
						//update rank increase 1, score reset to 0
						sql = "update words set rank = rank + 1, score = 0 where rowid = ?;";
						stmt = conn.prepareStatement(sql);
						stmt.setInt(1, rowid);			
						stmt.executeUpdate();			
					}
					else {
						//increase score by 1
						sql = "update words set score = score + 1 where rowid = ?;";
						stmt = conn.prepareStatement(sql);
						stmt.setInt(1, rowid);			
						stmt.executeUpdate();
					}    		
					stmt.close();
				}
			}        	
		}
	}

	//exclusive upper bound for a key prefix: last character incremented by one
	private String getNextPrefixKey(String before){

		// Example: "ab" becomes "ac". An empty string makes substring throw
		// StringIndexOutOfBoundsException.
		return before.substring(0, before.length()-1) + (char) (before.substring(before.length()-1).charAt(0) + 1);
	}

	public void setStudyMode(boolean studyMode) {
		this.studyMode = studyMode;
	}

	public boolean getStudyMode() {
		return studyMode;
	}
}
