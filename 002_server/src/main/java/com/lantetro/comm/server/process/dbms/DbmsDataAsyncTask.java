/*
 * Runs a queued job on the calling worker thread by passing it straight back to
 * DbmsDataProcess.runJob.
 */
package com.lantetro.comm.server.process.dbms;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DbmsDataAsyncTask
{
  private static final Logger log = LoggerFactory.getLogger(DbmsDataAsyncTask.class);

  public void run(DbmsDataProcess process, DbmsData data) {
    process.runJob(data);
  }
}
