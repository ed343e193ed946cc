/*
 * Carries one database job: an int type code picks the operation, center supplies the log key, and
 * data holds the payload. Because process casts data by type, the two must match. For example,
 * DBMS_DATA_INS_NODE needs a KafkaEvpsNodeDto, and DBMS_DATA_PROCESS_STTS needs a String process
 * id.
 */
package com.lantetro.comm.server.process.dbms;

import com.lantetro.common.dto.EvpsCenter;

public class DbmsData
{
  public static final int DBMS_DATA_PROCESS_STTS       = 0;
  public static final int DBMS_DATA_CENTER_STTS        = 1;
  public static final int DBMS_DATA_CENTER_STTS_UPDATE = 2;

  public static final int DBMS_DATA_INS_SERVICE  = 10;
  public static final int DBMS_DATA_UPD_SERVICE  = 11;
  public static final int DBMS_DATA_INS_EVENT    = 12;
  public static final int DBMS_DATA_INS_ROUTE    = 13;
  public static final int DBMS_DATA_INS_NODE     = 14;
  public static final int DBMS_DATA_INS_PHASE    = 15;
  public static final int DBMS_DATA_INS_SIGNAL   = 16;

  private int type;
  private EvpsCenter center;

  private Object data;

  public DbmsData(int type, EvpsCenter center, Object data) {
    this.type = type;
    this.center = center;
    this.data = data;
  }

  public int getType() {
    return type;
  }

  public EvpsCenter getCenter() { return center; }

  public Object getData() {
    return data;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setCenter(EvpsCenter center) { this.center = center; }

  public void setData(Object data) {
    this.data = data;
  }
}
