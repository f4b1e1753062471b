/*
 * Plain data holder for one hl7exports row, filled field by field by Database.getRecords.
 */
package com.priraria.secure;

public class HL7History
{
  public String identifier;
  public long date_stamp;
  public String performed_date;
  public String provider;
  public String patient;
  public String exams;
  public String requester;
  public int received;
  public long received_time;
}
