/*
 * Runs an external command as a child process and exposes its standard output, standard input and
 * standard error. run starts the process, schedules a health timer task that checks once a second
 * whether output activity has been seen within the timeout, and starts a thread that collects
 * standard error lines. Reads through the wrapped stdout reader or stream, and each stderr line,
 * refresh that timer; if the gap grows past the timeout, the process is destroyed. getReturnCode
 * waits for exit, cancels the timer and joins the stderr thread. run must come before any call
 * that touches the process.
 */
package com.ibm.jzos;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Exec
{
  /**
   * System property naming the encoding used to write to the child's stdin;
   * getChildProcessInputEncoding reads it first.
   */
  public final static String CHILD_PROCESS_INPUT_ENCODING_PROPERTY = "com.ibm.jzos.Exec.input.encoding";

  /**
   * run uses command when it is not null, otherwise cmdargs.
   */
  private String        command;
  private String[]      cmdargs, envp;
  private File          dir;
  private Process       process;
  /**
   * Volatile because the timer thread sets timedOut and destroyed while caller threads read them.
   */
  private volatile boolean completed, timedOut, destroyed;
  /**
   * At most one of stdoutReader and stdoutStream is ever created; each getter throws
   * IllegalStateException if the other already exists.
   */
  private BufferedReader stdoutReader;
  private InputStream stdoutStream;
  private BufferedWriter stdinWriter;

  public Exec(String command)
  {
    this(command, null, null);
  }

  public Exec(String command, String[] envp)
  {
    this(command, envp, null);
  }

  public Exec(String command, String[] envp, File dir)
  {
    this.command = command;
    this.envp = envp;
    this.dir = dir;
  }

  public Exec(String[] cmdargs)
  {
    this(cmdargs, null, null);
  }

  public Exec(String[] cmdargs, String[] envp)
  {
    this(cmdargs, envp, null);
  }

  public Exec(String[] cmdargs, String[] envp, File dir)
  {
    this.cmdargs = cmdargs;
    this.envp = envp;
    this.dir = dir;
  }

  /**
   * Reads the child's stderr on its own thread and keeps only the first maxLines lines; later
   * lines are still read and discarded, and every line refreshes the health timer.
   */
  private class StdErrConsumer implements Runnable
  {
    /**
     * This variable is volatile, accesses to it are not synchronized.
     */
    private volatile boolean stopRequested = false;
    private int           maxLines  = 50;
    private List          errorLines= new ArrayList();

    public void run()
    {
      try
      {
        BufferedReader reader = new BufferedReader(getEncodedInputStreamReader(process.getErrorStream()));

        String line;
        int lineCount = 0;
        // stopRequested is checked only between lines, so a blocked readLine is not ended by the
        // flag alone; destroy also interrupts this thread.
        while (!stopRequested && (line = reader.readLine()) != null)
        {
          if (maxLines > 0 && lineCount < maxLines)
          {
            errorLines.add(line);
            lineCount++;
          }
          updateHealthTimer();
        }
      }
      catch (InterruptedIOException interIO)
      {
        // let the thread die
        System.out.println(Messages.getString("Exec.StdErrorThreadInterrupted"));
      }
      catch (IOException ioe)
      {
        System.out.println(Messages.getString("Exec.ExternalProcessException") + ioe.toString());
      }
    }

    public int getMaxLines()
    {
      return maxLines;
    }

    public void setMaxLines(int maxLines)
    {
      this.maxLines = maxLines;
    }

    public boolean isStopRequested()
    {
      return stopRequested;
    }

    public void setStopRequested(boolean stopRequested)
    {
      this.stopRequested = stopRequested;
    }

    public List getErrorLines()
    {
      return errorLines;
    }
  }

  private class ProcessHealthTimerTask extends TimerTask
  {
    /**
     * Set when the Exec is constructed, so the first timeout is measured from construction until
     * some read updates it.
     */
    private volatile long lastResponseTime = System.currentTimeMillis();
    /**
     * In milliseconds; zero disables the timeout check entirely.
     */
    private int           timeout  = 10000; 

    void setTimeout(int timeout)
    {
      this.timeout = timeout;
    }
    
    synchronized void update()
    {
      lastResponseTime = System.currentTimeMillis();
    }

    public void run()
    {
      long currentTimeMillis;
      synchronized (this)
      {
        currentTimeMillis = System.currentTimeMillis();
        if (timeout != 0)
        {
          // Expires only when strictly more than timeout ms have passed; with the last update at
          // 1000 and a timeout of 10000, a check at 11000 returns, one at 11001 destroys.
          if (!(lastResponseTime + timeout < currentTimeMillis))
          {
            return;
          }
        }
        else
        {
          return;
        }
      }
      
      // Logging and destroy run outside the lock, so update calls from reader threads are not held
      // while destroy joins the stderr thread.
      System.out.println(Exec.this + " lastResponseTime=" + lastResponseTime + ","
                         + " timeout=" + timeout + "," + " System.currentTimeMillis()="
                         + currentTimeMillis + ".");
      System.out.println(Exec.class.getName() + Messages.getString("Exec.TimerTaskTimeout"));
      timedOut = true;
      Exec.this.destroy();
    }
  }

  private StdErrConsumer     stdErrConsumer = new StdErrConsumer();
  private Thread             stdErrConsumerThread;
  private ProcessHealthTimerTask healthTimerTask = new ProcessHealthTimerTask();
  private Timer              healthTimer;

  {
    healthTimer = new Timer(true);  // a daemon: a timer left uncancelled, as after an empty command line, keeps no JVM alive
  }

  /**
   * Takes the command from one stdin line when no arguments are given, prints all stdout, then the
   * return code, then the collected stderr lines.
   */
  public static void main(String[] args) throws IOException
  {
    Exec exec;
    
    if (args.length == 0)
    {
      BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
      
      System.out.println(Messages.getString("Exec.EnterCommandPrompt"));
      exec = new Exec(stdin.readLine());
    }
    else
    {
      exec = new Exec(args);
    }

    exec.run();

    String line;
    while ((line = exec.readLine()) != null)
    {
      System.out.println(line);
    }
    System.out.println(Messages.getString("Exec.ReturnCode") + exec.getReturnCode());
    
    Iterator iter = exec.getErrorLines().iterator();
    while (iter.hasNext())
    {
      System.err.println(iter.next());
    }
  }
  
  public static String getChildProcessInputEncoding()
  {
	  String encoding = System.getProperty(CHILD_PROCESS_INPUT_ENCODING_PROPERTY);
	  if (encoding != null)
		  return encoding;
	  else
	  {
	    // On a 1.4 runtime file.encoding is ignored and the locale's code page is used; otherwise
	    // file.encoding is used with the code page as fallback.
	    if (System.getProperty("java.version").startsWith("1.4"))
	    {
	      encoding = ZUtil.getCodePageCurrentLocale();
	    }
	    else
	    {
	      encoding = System.getProperty("file.encoding", ZUtil.getCodePageCurrentLocale());
	    }
	  }
	  return encoding;
  }

  public List getErrorLines()
  {
    return stdErrConsumer.getErrorLines();
  }

  public void setMaxErrorLines(int maxErrorLines)
  {
    stdErrConsumer.setMaxLines(maxErrorLines);
  }
  
  public int getMaxErrorLines()
  {
      return stdErrConsumer.getMaxLines();
  }

  /**
   * The first call blocks until exit, retrying when interrupted, and joins the stderr thread so
   * getErrorLines is complete afterwards; once completed or destroyed, that wait is skipped.
   */
  public int getReturnCode()
  {
    if (!completed && !destroyed)
    {
      while (true)
      {
        try
        {
          process.waitFor();
          //  Cancel the timer
          healthTimer.cancel();

          // wait for the error stream thread to catch up
          try
          {
        	  stdErrConsumerThread.join();
          }
          catch (InterruptedException ie)
          {
          }
          
          completed = true;

          break;
        }
        catch (InterruptedException e)
        {
          continue;
        }
      }
    }

    try
    {
      // exitValue throws IllegalThreadStateException while the child is still running, which sends
      // control to the blocking waitFor below.
      return process.exitValue();
    }
    catch (IllegalThreadStateException tse)
    {
      // process has not exited yet (e.g. after destroy()), so wait
      while (true)
      {
        try
        {
          return process.waitFor();
        }
        catch (InterruptedException e)
        {
          continue;
        }
      }
    }
  }

  /**
   * Returns the process's raw stdin stream; writes through it do not refresh the health timer.
   */
  public OutputStream getStdinStream()
  {
    return process.getOutputStream();
  }

  /*
   * The writer is kept in a field so that repeated calls return the
   * same buffered writer.
   */
  public BufferedWriter getStdinWriter()
  {
    if (stdinWriter==null) {
      stdinWriter = getEncodedOutputStreamWriter(getStdinStream());
    }
    return stdinWriter;
  }

  public void setTimeout(int timeout)
  {
    healthTimerTask.setTimeout(timeout);
  }

  /**
   * Reads stdout to its end, appending each line followed by '\n', so the original line
   * terminators are not kept.
   */
  public void consumeOutput(StringBuffer buf) throws IOException
  {
    String line;
    BufferedReader rdr = getOutputReader();

    while ((line = rdr.readLine()) != null)
    {
      buf.append(line);
      buf.append('\n');
    }
  }
  
  public void consumeOutput() throws IOException
  {
    BufferedReader rdr = getOutputReader();
    // Drains stdout to its end and discards it; the lines still refresh the health timer.
    while(rdr.readLine()!=null) {  }
  }

  public String readLine() throws IOException
  {
    return getOutputReader().readLine();
  }
  
  public BufferedReader getOutputReader()
  {
    if (this.stdoutStream != null) {
      throw new IllegalStateException("getOutputReader cannot be used with getStdoutStream");
    } 
    if (this.stdoutReader == null) {
      // stdout is decoded with the locale's code page encoding
      this.stdoutReader = new BufferedReader(getEncodedInputStreamReader(process.getInputStream())) {
        public int read() throws IOException
        {
          updateHealthTimer();
          return super.read();
        }

        public int read(char[] buffer, int offset, int length) throws IOException
        {
          updateHealthTimer();
          return super.read(buffer, offset, length);
        }
        
        public int read(char[] buffer) throws IOException
        {
          // Routed through the overriding three-argument read so the timer is refreshed once per
          // call.
          return read(buffer, 0, buffer.length);
        }

        public String readLine() throws IOException
        {
          updateHealthTimer();
          return super.readLine();
        }
      };
    }
    return this.stdoutReader;
  }
  
  public InputStream getStdoutStream()
  {
    if (this.stdoutReader != null) {
      throw new IllegalStateException("getInputStream cannot be used with getOutputReader");
    }
    if (this.stdoutStream == null) {
      this.stdoutStream = new BufferedInputStream(process.getInputStream()) {
        public int available() 
        { 
          // Always reports one byte available, so a caller polling available will go on to read,
          // which blocks until data or end of stream.
          return 1; 
        }

        public int read() throws IOException
        {
          updateHealthTimer();
          return super.read();
        }

        public int read(byte[] buffer, int offset, int length) throws IOException
        {
          updateHealthTimer();
          return super.read(buffer, offset, length);
        }
        
        public int read(byte[] buffer) throws IOException
        {
          // Routed through the overriding three-argument read so the timer is refreshed once per
          // call.
          return read(buffer, 0, buffer.length);
        }
      };
    }
    return this.stdoutStream;
  }

  public boolean isDestroyed()
  {
    return destroyed;
  }

  public boolean isTimedOut()
  {
    return timedOut;
  }

  public void run() throws IOException
  {
    try
    {
      if (command != null)
        process = Runtime.getRuntime().exec(command, envp, dir);
      else
        process = Runtime.getRuntime().exec(cmdargs, envp, dir);
    }
    catch (IOException e)
    {
      // The timer is cancelled here because the task is never scheduled when the command fails to
      // start.
      healthTimer.cancel();  // the command did not start: end the timer's thread
      throw e;
    }

    // First check one second after start, then one each second.
    healthTimer.schedule(healthTimerTask, 1000, 1000);

    // The stderr thread starts after the process exists because its run reads
    // process.getErrorStream.
    stdErrConsumerThread = new Thread(stdErrConsumer);
    stdErrConsumerThread.start();
  }

  public void updateHealthTimer()
  {
    healthTimerTask.update();
  }

  /**
   * Called from the health timer task; cancelling the timer from within its own task stops later
   * checks, then the stderr thread is told to stop, interrupted and awaited.
   */
  private void destroy()
  {
    // The lock pairs destroying the process with setting the destroyed flag.
    synchronized (this)
    {
      process.destroy();
      destroyed = true;
    }

    healthTimer.cancel();
    stdErrConsumer.setStopRequested(true);
    stdErrConsumerThread.interrupt();
    try
    {
      stdErrConsumerThread.join();
    }
    catch (InterruptedException ie)
    {
    }
  }

  private Reader getEncodedInputStreamReader(InputStream is)
  {
      try
      {
          // stdout and stderr are always decoded with the locale's code page, while stdin uses
          // getChildProcessInputEncoding, which the system property can override.
          return new InputStreamReader(is,ZUtil.getCodePageCurrentLocale());
      }
      catch (UnsupportedEncodingException uee)
      {
          throw new RuntimeException("Unsupported encoding", uee);
      }
  }
  
  private BufferedWriter getEncodedOutputStreamWriter(OutputStream os)
  {
      try
      {
          // The encoding comes from getChildProcessInputEncoding, so setting
          // CHILD_PROCESS_INPUT_ENCODING_PROPERTY changes only what is written to the child.
          return new BufferedWriter(new OutputStreamWriter(os,getChildProcessInputEncoding()));
      }
      catch (UnsupportedEncodingException uee)
      {
          throw new RuntimeException("Unsupported encoding", uee);
      }
      
  }
}
