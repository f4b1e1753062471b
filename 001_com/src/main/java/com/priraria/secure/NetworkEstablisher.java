/*
 * Drives an external dialler program, bin/Ras.exe under the popper.BaseDir property, through two
 * files in the working directory. Each request writes a command and a "+END" line to pmin, empties
 * pmout, runs the program, and then reads pmout until a line beginning with "+END" appears.
 * Response lines beginning with "+STATUS" are passed once each to Observers as the text after the
 * first space; the other lines are returned in a Vector. All public requests synchronize on the
 * instance, and a daemon thread notifies that monitor every 500 ms, so doWait acts as a
 * half-second sleep that releases the monitor. Retries on missing files and on a stalled response
 * are capped at maxCounts, after which DeadLockException is thrown.
 */
package com.priraria.secure;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Observable;
import java.util.Vector;

public class NetworkEstablisher extends Observable
{
        private File flIn;
        private File flOut;
        private boolean existingConnection;
        /**
         * Cap on consecutive retries. At about 500 ms per doWait, 240 retries allow roughly two
         * minutes.
         */
        private static final int maxCounts=240;
        Process psRas;
        Vector vcStatus;

        int writeCounter;
        int readCounter;
        /**
         * True when a file named "timeout" exists in the working directory at construction.
         * connect then waits for the dialler with a bounded poll instead of waitFor.
         */
        boolean timeout=false;

        public NetworkEstablisher()
                throws Exception
        {
                try{
                        File flHack= new File("timeout");
                        if(flHack.exists())
                                {timeout=true;}
                }
                catch (Exception ex){
                        ex.printStackTrace();
                }
                writeCounter=0;
                readCounter=0;
                // Wakes up anything blocked in doWait() every half second.
                Thread sleeper= new Thread(){
                        public void run (){
                                try {
                                        while(true)
                                                {
                                                sleep(500);
                                                doNotify();
                                        }
                                  }
                                  catch (Exception ex){
                                    ex.printStackTrace();
                                  }
                        }
                 };
                 // Made a daemon so its endless loop does not keep the JVM alive.
                 sleeper.setDaemon(true);
                 sleeper.start();
        }

        public synchronized void doTransaction(String stCommand)
                throws Exception
        {
                // flIn is the file the dialler writes (pmout) and flOut is the one it reads
                // (pmin).
                flIn= new File("pmout");
                flOut= new File("pmin");
                // Deleting pmout and recreating it empty keeps an earlier response from being read
                // as the answer to this command.
                System.out.println("input deleted?"+flIn.delete());
                FileWriter fw=getWriteLock(flIn);
                fw.close();
                System.err.println("LOCKING pmin");
                fw=getWriteLock(flOut);
                // Lines end in CRLF, and "+END" marks the end of the command.
                fw.write(stCommand+"\r\n");
                fw.write("+END\r\n");
                fw.flush();
                fw.close();
                System.err.println("RELEASING pmin LOCK");
        }

        public synchronized BufferedReader getReadLock(File flName)
                throws Exception
        {
                try{
                        // Counts consecutive failed opens. Any successful open resets it, so only
                        // an unbroken run of more than 240 failures throws, with code 0 for reads
                        // and 1 for writes.
                        if (readCounter > maxCounts)
                                {throw new DeadLockException(0);}
                        BufferedReader bread= new BufferedReader(new InputStreamReader(new FileInputStream(flName)));
                        readCounter=0;
                        return bread;
                }
                catch(FileNotFoundException fnf){
                        System.err.println("CANT READ "+flName.toString()+" "+readCounter);
                        readCounter++;
                        doWait();
                        // Retries by recursion after a wait, so the stack grows by one frame per
                        // failed attempt, up to maxCounts+1 frames.
                        return getReadLock(flName);
                }
        }

        public synchronized FileWriter getWriteLock(File flName)
                throws Exception
        {
                try{
                        if(writeCounter > maxCounts)
                                {throw new DeadLockException(1);}
                        FileWriter fwrite=new FileWriter(flName);
                        writeCounter=0;
                        return fwrite;
        }
         catch(FileNotFoundException fnf){
                        System.err.println("CANT WRITE "+flName.toString());
                        writeCounter++;
                        doWait();
                        return getWriteLock(flName);
        }
        }

        public synchronized Vector getResponse()
                        throws Exception
        {
                int waitCounter=0;
                int oldlines=0;
                int newlines=0;
                Vector t=new Vector();
                String stIn=new String();
                flIn= new File("pmout");
               doWait();
               BufferedReader br=getReadLock(flIn);
                // Loops until a line starts with "+END". stIn starts empty, so the first test
                // passes.
                while(stIn.indexOf("+END") !=0){
                   stIn=br.readLine();
                      // Null means the dialler has written nothing more yet. The file is closed
                      // and reopened from its start, so newlines ends up as the file's line count
                      // on that pass. If that count differs from the previous pass, the file grew
                      // and waitCounter restarts, so DeadLockException(2) comes only after more
                      // than 240 passes with no growth.
                      if (stIn ==null)
                   {
                      waitCounter ++;
                      if(waitCounter > maxCounts)
                                {br.close(); throw new DeadLockException(2);}
                      if(newlines != oldlines)
                          waitCounter=0;
                      oldlines=newlines;
                      newlines=0;
                      br.close();
                      doWait();
                      br=getReadLock(flIn);
                      // Resets stIn so the loop test does not see the null.
                      stIn= new String();
                   }
                   else{
                        newlines++;
                        System.out.print(waitCounter);
                        if(stIn.indexOf("+STATUS")==0){
                        updateStatus(stIn);
                        }
                                            else{
                           t.addElement(stIn);
                           System.out.println("DEBUG add "+stIn);
                       }
                }
                }//while loop

                br.close();
                // The "+END" line was added to t before the loop test saw it, so dropping the last
                // element removes it.
                t.removeElementAt(t.size()-1);
          return t;
        }

        public synchronized void doWait()
        {
                try{
                        // An untimed wait that returns at the sleeper's next notify, about 500 ms
                        // later, or earlier if another notify arrives. It releases the monitor
                        // while waiting, which lets the sleeper's synchronized doNotify run.
                        this.wait();
                }
                catch (Exception ex){
                        ex.printStackTrace();
                }
        }

        public synchronized void doNotify()
        {
                try{
                        // notify wakes only one waiting thread per call.
                        this.notify();
                }
                catch (Exception ex){
                        ex.printStackTrace();
                }
        }

        public synchronized Vector getOldSettings()
          throws Exception
        {
                // GENS request: the dialler is run to completion before its whole response is
                // read.
                this.doTransaction("GENS");
                System.out.print("Starting RAS....");
                psRas=Runtime.getRuntime().exec(System.getProperty("popper.BaseDir")+File.separator+"bin"+File.separator+"Ras.exe");
                System.out.println("Started.  Waiting for return...");
                psRas.waitFor();
                System.out.println("returned!");
                return getResponse();
         }

        public synchronized String getSavePath()
                throws Exception
        {
                String stSavePath= new String();
                String stResponse= new String();
                doTransaction("GETS");
                System.out.print("Starting RAS....");
                psRas=Runtime.getRuntime().exec(System.getProperty("popper.BaseDir")+File.separator+"bin"+File.separator+"Ras.exe");
                System.out.println("Started.  Waiting for return...");
                psRas.waitFor();
                System.out.println("returned!");
                // The save path is the first response line; an empty response makes elementAt
                // throw.
                stSavePath=(String)getResponse().elementAt(0);
                return stSavePath;
         }

        public synchronized Vector listEntries()
                throws Exception
        {
                Vector vcStatus=new Vector();
                String stErrors=new String();

                this.doTransaction("LIST");
                System.out.print("Starting RAS....");
                psRas=Runtime.getRuntime().exec(System.getProperty("popper.BaseDir")+File.separator+"bin"+File.separator+"Ras.exe");
                System.out.println("Started.");
                 psRas.waitFor();
                System.out.println("now processing response");
                return getResponse();
         }

        public synchronized String connect(String name,String un,String pw) throws Exception
        {
                return connect(name);
        }

        public synchronized String connect(String name)
                throws Exception
                {
                        String unused=new String();
                String stError=null;
                // A fresh status list for each dial, so status lines seen in an earlier dial are
                // reported again.
                vcStatus=new Vector();
                this.doTransaction("DIAL "+name);
              System.out.print("Starting RAS....");
              psRas=Runtime.getRuntime().exec(System.getProperty("popper.BaseDir")+File.separator+"bin"+File.separator+"Ras.exe");
                System.out.println("Started.");
                // Here the response is read while the dialler is still running, so +STATUS lines
                // reach observers as the dial progresses; the process is waited for only
                // afterwards.
                Vector vcTmp=getResponse();
         System.out.print("now waiting 4 process....");
         if(timeout)
                myWaitFor(psRas,vcTmp);
         else
         psRas.waitFor();
                System.out.println("complted.");
                // The last kept response line decides the result. If it starts with "+DISCONNECT",
                // the first line is returned as the error text; otherwise null is returned. An
                // empty response makes elementAt(-1) throw.
                String stResult=(String)vcTmp.elementAt(vcTmp.size()-1);
                if (stResult.indexOf("+DISCONNECT") ==0)
                {
                       stError=(String)vcTmp.elementAt(0);
                }
                // A result containing "EXIST" marks the connection as pre-existing, which makes
                // disconnect leave it up.
                if (stResult.indexOf("EXIST") != -1)
                existingConnection=true;
                return stError;
        }

        private synchronized void updateStatus(String statusLine)
                {
                    // Each distinct line is announced once per dial, and vcStatus must already
                    // exist, as connect creates it. Observers get the text after the first space:
                    // "+STATUS Dialing" gives "Dialing". A line with no space is passed whole,
                    // since indexOf returns -1 and -1+1 is 0.
                    if (!vcStatus.contains(statusLine)){
                                vcStatus.add(statusLine);
                       setChanged();
                       notifyObservers(statusLine.substring(statusLine.indexOf(' ')+1));
                      clearChanged();
                   }
                }

        public synchronized void disconnect()
                throws Exception
                {
                   System.out.println("I have been asked to disconnect...");
                   String stStatus=new String();
                   Vector vcStdError=new Vector();
                   String stError=new String();
             // EXIT is sent only for a connection this object dialled itself.
             if(!existingConnection){
                      this.doTransaction("EXIT");
                      System.out.print("Starting RAS with EXIT command....");
                      psRas=Runtime.getRuntime().exec(System.getProperty("popper.BaseDir")+File.separator+"bin"+File.separator+"Ras.exe");
                      System.out.println("Started.");
                        psRas.waitFor();
                      getResponse();
             }
           }

    /**
     * Polls up to 20 times, about 10 seconds in all; exitValue throws IllegalThreadStateException
     * while the process is still running.
     */
    private void myWaitFor(Process p,Vector vc)
    {
               boolean waiting=true;
               int counter=0;
         while(counter < 20 && waiting){
              try {
                             p.exitValue();
                                 waiting=false;
             }
             catch (IllegalThreadStateException e){}
         counter++;
         doWait();
          }

         // If the process is still running after the polls and the last response element starts
         // with "+END", it is destroyed; otherwise it is left running.
         if(waiting && ((String)vc.lastElement()).startsWith("+END")){
          p.destroy();
         }
    }

    /**
     * Not synchronized. Its updateStatus call can enter while another call is paused in doWait,
     * and it runs the dialler with -HANGUP as a separate process.
     */
    public void diallerHangup() throws Exception
    {
                   updateStatus("User Requested Hang-up... Please wait.");
                   Process psHangup=Runtime.getRuntime().exec(new String[]{(System.getProperty("popper.BaseDir")+File.separator+"bin"+File.separator+"Ras.exe"),"-HANGUP"});
                   psHangup.waitFor();
     }
}
