/*
 * Keeps one running instance per lock file. checkLockFile decides from the lock file's age whether
 * this process may start; when it may, it writes the file and starts a "Lock Manager" thread that
 * rewrites the file on a fixed tick so its modification time stays fresh. A second instance that
 * sees a fresh file exits, one that sees a very old file treats it as stale, and one that sees an
 * age in between asks the user or, in quiet mode, exits. The volatile flags lockNeeded and
 * okayToTerminate are shared between the manager thread and terminate. terminate stops the
 * heartbeat, waits a bounded time for the thread to finish, and deletes the file.
 */
package com.priraria.secure;

import com.priraria.secure.settings.SecureInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.swing.JOptionPane;

public class LockFileWatcher
{
        /**
         * Lock file whose last-modified time is the heartbeat that other instances read.
         */
        private File flLock;
        /**
         * Set true when the manager thread starts and false by terminate; the thread loops while
         * it is true. It is volatile so the thread sees the change without locking.
         */
        private volatile boolean lockNeeded=false;
        /**
         * Starts true, so terminate deletes the file at once if no manager thread was ever
         * launched. It is cleared on launch and set again by the thread as its last act.
         */
        private volatile boolean okayToTerminate=true;
        /**
         * Return codes of checkLockFile.
         */
        public static int LOCK_EXIT=1;
        public static int LOCK_PROCEED=0;

        public LockFileWatcher(String stLockFileName)
        {
                this(new File(stLockFileName));
        }

        public LockFileWatcher(File lockFile)
        {
                flLock= lockFile;
        }
/**
 * Create a lock file and set the watcher thread going so that it regularly updates
 * the lock file.
 * @return LOCK_EXIT if the calling application should terminate
 * LOCK_PROCEED if it is safe to continue
 */
        public int checkLockFile(boolean quietMode)
        {
         // -1 is only a starting value; each branch below overwrites it.
         int retVal=-1;

         // No lock file means no other instance is running, so take the lock and proceed.
         if(!flLock.exists()){
                launchLockFileManagerThread();
                retVal= LOCK_PROCEED;
                }
                else{
                         long lastModTime=flLock.lastModified();
                         long currentTime=(new java.util.Date()).getTime();
                         // Age of the lock in milliseconds. A live instance rewrites the file
                         // every few ticks, so a small age means it is still running.
                         long timeDiff= currentTime-lastModTime;

                         if(timeDiff < SecureInfo.LOCK_FILE_WATCHER_ABORT_SECOND_RUN_TIMEOUT){
                                        System.err.println(SecureInfo.PRODUCT_NAME+" is still running.  Terminating second instance");
                                        retVal=LOCK_EXIT;
                         }
                    else{
                      // Between the two timeouts the state is ambiguous: the other instance may be
                      // alive or may have died recently.
                      if(timeDiff > SecureInfo.LOCK_FILE_WATCHER_STALE_LOCK_TIMEOUT){
                             System.err.println(SecureInfo.PRODUCT_NAME+" has left a stale lock file in place.  Continuing");
                             launchLockFileManagerThread();
                             retVal=LOCK_PROCEED;
                         }
                      else{
                                 if(quietMode){
                                                        System.err.println(SecureInfo.PRODUCT_NAME+" is already running. Terminating");
                                                        retVal= LOCK_EXIT;
                                            }
                                            else{
                         Object[] options= new Object[2];
                         options[0]="Exit Now";
                         options[1]="Continue...";
                         // showOptionDialog returns the index of the chosen option, so 0 is "Exit
                         // Now". Any other value, including the value returned when the dialog is
                         // closed, leads to the continue branch.
                         int option =JOptionPane.showOptionDialog(null,
                                        "Either "+SecureInfo.PRODUCT_NAME+" is still running or it terminated abnormally.  If you are sure it is not\n"+
                                        "running in another window click \"Continue...\", otherwise click \"Exit Now\"\n"+
                         "If you are confused by this error message:\n"+
                         SecureInfo.CONTACT_SUPPORT_MSG,
                          "Multiple Instances!",
                         JOptionPane.DEFAULT_OPTION,
                         JOptionPane.WARNING_MESSAGE,
                         null,
                         options,
                         options[0]);
             if(option ==0){
                       System.err.println(SecureInfo.PRODUCT_NAME+" is already running. Terminating");
                        retVal= LOCK_EXIT;
                }
                else{
                        launchLockFileManagerThread();
                    retVal= LOCK_PROCEED;
                }
       }
    }
  }
  }
         return retVal;
 }

  public int checkLockFile()
  {
          return checkLockFile(false);
  }
/**
 * This spawns a thread responsible for updating the lock file at regular intervals.
 */
private void launchLockFileManagerThread()
{
        // Both flags are set before the thread starts, so a terminate call made right after launch
        // already waits for the thread.
        lockNeeded=true;
        okayToTerminate=false;
        try{
                // Writes the file once, synchronously, so its timestamp is fresh before
                // checkLockFile returns. A failure is only printed, and the thread still starts.
                PrintWriter pwLock= new PrintWriter(new FileOutputStream(flLock));
                pwLock.println("# Lock file created at "+new Date().toString());
                pwLock.flush();
                pwLock.close();
        }
        catch (IOException ioex)
        {
                ioex.printStackTrace();
        }

         Runnable rnLockMngr= new Runnable(){
            public void run(){
              long tickCounter=0;
                        while (lockNeeded)
                        {
                                // The file is rewritten on tick 0 and then every
                                // LOCK_FILE_WATCHER_TICKS_PER_LOCK_UPDATE ticks. With 5 ticks per
                                // update, for example, it is written on ticks 0, 5 and 10, so the
                                // heartbeat period is that count times the tick interval.
                                if ((tickCounter % SecureInfo.LOCK_FILE_WATCHER_TICKS_PER_LOCK_UPDATE)==0){
                                     try
                                     {
                                      PrintWriter pwLock= new PrintWriter(new FileOutputStream(flLock));
                                      pwLock.println("Lock file last heartbeat at "+new Date().toString());
                                      pwLock.flush();
                                      pwLock.close();
                                     }
                                     catch (IOException ioex){
                                             ioex.printStackTrace();
                                     }
                                }
                                tickCounter++;
                                // A timed wait on the Runnable's own monitor serves as a sleep.
                                // Nothing notifies that monitor, so each tick lasts the full
                                // interval and lockNeeded is rechecked only between ticks.
                                synchronized(this){
                                   try
                                        {
                                                  wait(SecureInfo.LOCK_FILE_WATCHER_TICK_INTERVAL);
                                        }
                              catch (Exception ex)
                                 {
                                   System.err.println("Exception thrown while waiting for tick.  No need to panic!");
                                   ex.printStackTrace();
                                 }
                                }
                        }
                        // Tells terminate that this thread will not touch the file again.
                        okayToTerminate=true;

                }
        };
        Thread thLockMngr= new Thread(rnLockMngr, "Lock Manager");
        thLockMngr.start();
}
/**
 * Stop the lock watcher thread and remove the lockfile.
 */
public void terminate()
{
        // Polls okayToTerminate once per tick interval. After
        // LOCK_FILE_WATCHER_TICKS_BEFORE_FORCE_TERMINATE ticks it stops waiting and deletes the
        // file anyway, so a stuck thread delays shutdown by at most that many intervals.
        long tickCounter=0;
        // The manager loop ends after its current wait finishes.
        lockNeeded=false;
        while((!okayToTerminate)&&(tickCounter != SecureInfo.LOCK_FILE_WATCHER_TICKS_BEFORE_FORCE_TERMINATE)){
 synchronized(this){

                try
                {
                        wait(SecureInfo.LOCK_FILE_WATCHER_TICK_INTERVAL);
                }
              catch (Exception ex)
                 {
                   System.err.println("Exception thrown while waiting for tick.  No need to panic!");
                   ex.printStackTrace();
                 }

                 tickCounter++;

        }
        }
        // Deleting the lock lets the next instance start through the no-file branch.
        flLock.delete();
}
}
