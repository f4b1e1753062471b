/*
 * Wraps one SQLite JDBC connection and its hl7exports table. Each row records an export by
 * identifier, with its provider, patient, requester, exams and whether receipt was confirmed. The
 * constructor loads the driver, opens or creates the file and creates the table if it is absent,
 * throwing IllegalStateException on any failure. createRecord inserts a row with received set to
 * 0, setReceived later sets it to 1 with a time, getRecords reads every row newest first, and
 * clearDB deletes all rows. The other methods print SQL errors instead of throwing them.
 */
package com.priraria.secure;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class Database
{
	/**
	 * Opened once in the constructor and shared by every method until close; it is never reopened.
	 */
	private Connection con;
	
	public Database(String dbPath)
	{
		// open DB
		Statement stmt = null;
		try
		{
			Class.forName("org.sqlite.JDBC");
			con = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
			stmt = con.createStatement();
			String createHistoryTableSQL = "CREATE TABLE IF NOT EXISTS hl7exports (" +
			"identifier TEXT PRIMARY KEY, " +
			"date_stamp INTEGER, " +
			"performed_date TEXT, " +
			"provider TEXT, " +
			"patient TEXT, " +
			"requester TEXT, " +
			"exams TEXT, " +
			"received INTEGER, " +
			"received_time INTEGER" +
			")";
			stmt.executeUpdate(createHistoryTableSQL);
			stmt.close();
		}
		catch (Exception e)
		{
			System.err.println(e.getClass().getName() + ": " + e.getMessage());
			// Keeps the cause so callers can see why opening failed.
			throw new IllegalStateException("Unable to open " + dbPath, e);
		}
		finally
		{
			try
			{
				stmt.close();
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	public void close()
	{
		try
		{
			con.close();
		}
		catch (Exception ex)
		{
		}
	}
	
	public void setReceived(String identifier, long received_time)
	{
		PreparedStatement stmt = null;
		try
		{
			// An identifier with no row updates nothing and raises no error.
			stmt = con.prepareStatement("UPDATE hl7exports SET received = 1, received_time = ? WHERE identifier = ?");
			stmt.setLong(1,received_time);
			stmt.setString(2,identifier);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				stmt.close();
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	public void createRecord(String identifier, String performed_date, String provider, String patient, String exams, String requester)
	{
		PreparedStatement stmt = null;
		try
		{
			// identifier is the primary key, so a duplicate insert fails with an SQLException that
			// is printed, leaving the existing row unchanged; received_time stays NULL until
			// setReceived.
			stmt = con.prepareStatement("INSERT INTO hl7exports (identifier, date_stamp, performed_date, provider, patient, exams, requester, received) VALUES (?,?,?,?,?,?,?,0)");
			stmt.setString(1,identifier);
			// Epoch milliseconds at insert time; getRecords sorts on this column.
			stmt.setLong(2,System.currentTimeMillis());
			stmt.setString(3,performed_date);
			stmt.setString(4,provider);
			stmt.setString(5,patient);
			stmt.setString(6,exams);
			stmt.setString(7,requester);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				stmt.close();
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	public void clearDB()
	{
		Statement stmt = null;
		try
		{
			stmt = con.createStatement();
			stmt.executeUpdate("DELETE FROM hl7exports");
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				stmt.close();
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	public ArrayList<HL7History> getRecords()
	{
		String query = "SELECT identifier, date_stamp, performed_date, provider, patient, requester, exams, requester, received, received_time FROM hl7exports ORDER BY date_stamp DESC";
		ArrayList<HL7History> result = new ArrayList<HL7History>();
		Statement stmt = null;
		try
		{
			stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(query);
			while (rs.next())
			{
				HL7History entry = new HL7History();
				entry.identifier = rs.getString("identifier");
				entry.date_stamp = rs.getLong("date_stamp");
				entry.provider = rs.getString("provider");
				entry.performed_date = rs.getString("performed_date");
				entry.patient = rs.getString("patient");
				entry.exams = rs.getString("exams");
				entry.requester = rs.getString("requester");
				entry.received = rs.getInt("received");
				// JDBC getLong returns 0 for a NULL received_time, so rows not yet received read
				// back as 0.
				entry.received_time = rs.getLong("received_time");
				result.add(entry);
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				stmt.close();
			}
			catch (Exception ex)
			{
			}
		}
		// Never null; after an SQL error it holds the rows read before the failure, possibly none.
		return result;
	}
}
