/*
 * Runs one background HTTP transport that sends queued XML requests one at a time, as WBXML or as
 * plain XML, and records each reply's outcome in a result list keyed by transaction id.
 * enqueueRequest appends work. The worker thread in run takes the head of requestQueue, encodes it
 * with encodeWbxml, posts it over an HttpConnection or a raw SocketConnection, and passes the
 * reply to parseWbxmlBytes or parseXmlStream. The parsers write the server code, description and
 * settings into shared static fields, and run turns these into a code and a status (0 pending, 1
 * success, -1 failure) on the result entry, which the public findResultIndex, getResultStatus and
 * getResultCode expose. A timer started by the first constructor call fails transactions that
 * outlive ClientConfig.transactionTimeout and restarts the worker through reconnect. Requests are
 * processed only while running is true, which startSession sets, and busy keeps a single
 * transaction in flight.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

import org.xmlpull.v1.XmlPullParser;

import main.IMPSMidlet;

/**
 * The class extends Thread but is not started itself: startSession and reconnect wrap it in a new
 * Thread and store that thread in worker, so run executes on that thread.
 */
public final class WvHttpConnector extends Thread
{
   /**
    * Pending requests in send order, with slot 0 as the next to go. The array is exactly
    * requestCount long, except when the queue is empty: it then holds one blank QueuedRequest, so
    * the index checks in getRequestId and its siblings still pass for index 0.
    */
   public static QueuedRequest[] requestQueue;
   /**
    * Volatile because the worker thread reads it while enqueueRequest raises it from other
    * threads.
    */
   private static volatile int requestCount;
   /**
    * One Settings entry per transaction: text holds the transaction id, mode the status byte (0
    * pending, 1 success, -1 failure) and value the result code string. Like requestQueue, it keeps
    * one blank entry when resultCount is 0.
    */
   public static Settings[] resultList;
   private static int resultCount;
   /**
    * True from the moment the worker takes a request until the finally block of that transaction.
    * run will not start another request while it is set, and the watchdog timer only checks
    * timeouts while it is set.
    */
   public static boolean busy;
   public static volatile boolean running;
   /**
    * Time in milliseconds at which the current network send began, or 0 when no send is in
    * progress. The quick-login path never sets it, so the watchdog ignores those transactions.
    */
   public static long transactionStartTime=0;
   private Timer timer;
   /**
    * Static, so only the first constructed instance schedules the watchdog even though timer
    * itself is per instance.
    */
   private static boolean timerStarted;
   
   
   /**
    * The thread currently allowed to run the send loop. Replacing or clearing it makes any older
    * thread leave its loop at the next check, so run stops without being interrupted.
    */
   private volatile Thread worker=null;
      
   /**
    * The static stream and connection handles are shared so that reconnect and the exception
    * handler in run can close whatever the interrupted transaction had open.
    */
   private static byte[] requestBytes=null;
   private static byte[] responseBytes=null;
   private static byte[] responseBuffer=null;
   private static HttpConnection httpConnection=null;
   private static SocketConnection socketConnection=null;
   private static DataInputStream dataInput=null;
   private static InputStream inputStream=null;
   private static OutputStream outputStream=null;

   /**
    * Per-transaction state written by run and also overwritten by the parsers: a TransactionID
    * element in a reply replaces transactionId, so later result lookups use the id from the reply.
    */
   public static String transactionId;
   public static String requestXml;
   public static int callbackCode;
   /**
    * Code and description of the current reply. Both are reset to null for each request, except
    * that login requests preset serverCode to "415".
    */
   public static String serverCode;
   public static String serverDesc;
   /**
    * While true, capability and service requests go to the server normally; when false they are
    * answered from loginXml (see quickLoginType in run).
    */
   private static boolean quickLoginMode=true;
   private static String loginXml;
   /**
    * When false, the idle loop in run repeats without pausing.
    */
   private static boolean sleepIdle;   
   /**
    * When 1, a received reply is not parsed and serverCode becomes "001". Any value above 0 stops
    * the request from being sent at all. The finally block in run resets it to 0 after each
    * transaction.
    */
   private static byte cancelFlag=0;
   /**
    * When true, an in-flight transaction skips reading its reply, and TransactionManager.exit is
    * called once the transaction ends or times out.
    */
   private static boolean stopRequested;
   /**
    * Raised on every HTTP error and every exception in run. Only a 200 reply on the direct
    * HttpConnection path sets it back to 0.
    */
   private static int errorCount=0;
   
   /**
    * Resets the queue and result list to their empty form (one blank entry, count 0). The first
    * instance also schedules the watchdog with no initial delay and a 60000 ms period.
    */
   public WvHttpConnector()
   {      
      // Create WAP queue and executer
      requestQueue=new QueuedRequest[1];
      requestQueue[0]=new QueuedRequest();
      requestCount=0;      
      resultList=new Settings[1];
      resultList[0]=new Settings();
      resultCount=0;      
      
      if (!timerStarted)
      {
         if (timer==null)
         {
            timer = new Timer();
         }
         // The watchdog runs on the Timer thread, not the worker. Because it only ticks every 60
         // s, a stuck transaction is noticed between transactionTimeout and transactionTimeout
         // plus 60 s after it started. Example: with a 30000 ms timeout and a send starting at T,
         // the tick at T+60000 finds 60000 > 30000 and fails it.
         timer.scheduleAtFixedRate(new TimerTask()
         {
            public final void run()
            {
               if (running)
               {                  
                  if (busy)
                  {
                     // check for stuck transactions
                     if (transactionStartTime>0 && System.currentTimeMillis()>transactionStartTime+ClientConfig.transactionTimeout)
                     {
                        SessionController.log("wvHTTPConnector : transaction timed out!!!");
                        // transaction has timed out
                        int index=findResultIndex(transactionId);
                        // Marks the entry failed with code "500". findResultIndex returns -1 when
                        // the id has no entry, and the setters then do nothing.
                        setResultStatus(index,-1);
                        setResultCode(index, "500");
                        if (isStopRequested())
                        {
                           TransactionManager.exit();
                        }
                        else  
                        {
                           // Uses the instance that scheduled the timer, so its worker thread is
                           // the one replaced.
                           WvHttpConnector.this.reconnect();
                        }
                     }
                  }
               }
            }            
         }, 0, 60000);
         timerStarted=true;
      }
   }
   
   /**
    * Drops all queued requests and stored results, then starts a worker thread. Calling it while a
    * worker is running replaces that worker, and the old thread exits at its next loop test.
    */
   public final void startSession()
   {
      requestQueue=null;
      requestQueue=new QueuedRequest[1];
      requestQueue[0]=new QueuedRequest();
      requestCount=0;
      resultList=null;
      resultList=new Settings[1];
      resultList[0]=new Settings();
      resultCount=0;
      
      if (!ClientConfig.serverUrl.startsWith("http://") && !ClientConfig.serverUrl.startsWith("https://")) ClientConfig.serverUrl="http://"+ClientConfig.serverUrl;
      running=true;     
      worker=new Thread(this);
      worker.start();
   }

   /**
    * Clearing worker and running ends the send loop at its next check and stops the watchdog from
    * acting. A transaction already being sent still runs to its finally block.
    */
   public final void stopSession()
   {
      try
      {
         Thread.yield();
      }
      catch (Exception e) {}
      worker=null;      
      running=false;
   }

   /**
    * This resets the per-transaction state and starts a fresh worker thread on run(). The old
    * worker leaves its loop at its next test.
    */
   public final void reconnect()
   {
      try
      {
         Thread.yield();
      }
      catch (Exception e) {}
      
      // Clearing worker first makes the old thread fail its loop test even if it is still busy
      // with a send.
      worker=null;
      
      // Clearing busy and transactionStartTime lets the new worker take the next queued request at
      // once and stops the watchdog from firing again for the abandoned one.
      transactionId="";
      requestXml="";
      busy=false;
      transactionStartTime=0;
      try
      {
         if (dataInput!=null) dataInput.close();
         if (inputStream!=null) inputStream.close();
         if (outputStream!=null) outputStream.close();
         if (httpConnection!=null) httpConnection.close();
      }
      catch (Exception e) {}
      
      // The handles are nulled after closing so that the finally and exception paths of the old
      // thread do not close them twice through stale references.
      requestBytes=null;
      responseBytes=null;
      responseBuffer=null;
      httpConnection=null;
      dataInput=null;
      inputStream=null;
      outputStream=null;
      
      worker=new Thread(this);
      worker.start();
   }
   
   public final void run()   
   {
      // Declared outside the loop but reset to 0 before each network read, so a value from the
      // previous transaction never leaks into the next one.
      int iResponseCode=0;      
      
      // Both tests are needed: running is the global switch, and the identity check retires
      // threads that stopSession or reconnect have replaced.
      while (running && worker==Thread.currentThread())
      {
         // requestCount is read without the queue lock. enqueueRequest only ever raises it, so at
         // worst a newly added request waits for the next pass.
         if ((requestCount > 0) && (!busy))
         {
     
            boolean asProxy=false;
            boolean plainXml=false;
            String requestType="";
            
            boolean clientCapabilitiesRequested=false;
            boolean serviceInfoChecked=false;
            
            // Send WAP request
            busy=true;            
            // The head request is copied into the shared fields before it is removed from the
            // queue, because removeRequest replaces the array.
            transactionId=getRequestId(0);
            requestXml=getRequestXml(0);
            serverCode=null;
            serverDesc=null;
            callbackCode=getRequestFlag(0);
            
            // remove from queue
            removeRequest(transactionId);    

            SessionController.log("wvHTTPConnector : SENDING WBXML ["+transactionId+"] at "+System.currentTimeMillis());
            // the request may carry credentials, so only its size is logged
            SessionController.log("wvHTTPConnector : [REQUEST] : "+(requestXml!=null ? requestXml.length() : 0)+" chars");
            
            // Markers are stripped in a fixed order, so both must appear as "[PLAINXML][PROXY]..."
            // to be removed. The lengths 10 and 7 match the marker strings exactly.
            if (requestXml.startsWith("[PLAINXML]"))
            {
               plainXml=true;
               requestXml=requestXml.substring(10);
            }
            if (requestXml.startsWith("[PROXY]"))
            {
               if (!requestType.equals(""))
               {
                  asProxy=true;
               }
               requestXml=requestXml.substring(7);
            }
            // The request type is the name of the first element after the opening container tag.
            // Example: "<TransactionContent xmlns=...><Login-Request>" gives "Login-Request". A
            // self-closing "<Polling-Request/>" gives "Polling-Request/", and the slash is removed
            // below.
            if (requestXml.indexOf("<TransactionContent")>-1)
            {
                String str=requestXml.substring(requestXml.indexOf(">", requestXml.indexOf("<TransactionContent"))+1);
                requestType=str.substring(str.indexOf("<")+1,str.indexOf(">"));
            }
            else if (requestXml.indexOf("<ColibriaTransaction")>-1)
            {
                String str=requestXml.substring(requestXml.indexOf(">", requestXml.indexOf("<ColibriaTransaction"))+1);
                requestType=str.substring(str.indexOf("<")+1,str.indexOf(">"));
            }
            if (requestType.endsWith("/"))
            {
               requestType=requestType.substring(0,requestType.length()-1);
            }
            
            SessionController.log("wvHTTPConnector : REQUEST TYPE - "+requestType);
            
            // A login request clears the logged-in flag until a SessionID element is parsed from
            // the reply. The "415" preset is treated like null by the parsers, so the reply's
            // first Code still replaces it. A login reply with no Code at all keeps "415", which
            // is not mapped to "200", so the result fails.
            if (requestType.equals("ColibriaLogin-Request") || requestType.equals("Login-Request")) 
            {
               ClientConfig.loggedIn=false;
               serverCode="415";
            }
            // Caps the list at 20 entries: the oldest entry (slot 0) is evicted before this
            // transaction's entry is added, so the list never grows past 20.
            if (resultCount >= 20)
            {
               removeResult(getResultId(0));
            }
            
            if (!plainXml)
            {
               // Convert to WBXML
               requestBytes=encodeWbxml(requestXml);
            }
            else
            {
               // Plain XML is sent as the platform's default encoding, while encodeWbxml reads the
               // string as UTF-8.
               requestBytes=requestXml.getBytes();
            }
           
            TransactionManager.setProgress(20);
            int quickLoginType=0;
            
            // These substring tests look at the whole request text, not just the request type, so
            // any mention of these names selects the quick-login handling.
            if (requestXml.indexOf("ClientCapability-Request")>-1) clientCapabilitiesRequested=true;
            if (requestXml.indexOf("Service-Request")>-1) serviceInfoChecked=true;
            
            // Only the derived flags and requestBytes are needed from here on. The finally block
            // sets requestXml back to "".
            requestXml=null;
            
            // Type 1 (capability) answers from loginXml by parsing it, and type 2 (service) only
            // reports success. Both apply only when quickLoginMode is false and loginXml is
            // non-empty.
            if (clientCapabilitiesRequested && !quickLoginMode) quickLoginType=1;
            else if (serviceInfoChecked && !quickLoginMode) quickLoginType=2;
            
            InputStreamReader isr;
            try
            {
               // Quick login never touches the network. The result is written directly as code
               // "200" with status 1, and the callback runs if callbackCode is set.
               if (quickLoginType>0 && loginXml!=null && !loginXml.equals(""))
               {
                  SessionController.log("wvHTTPConnector : SENT XML!!! [[[ QUICK LOGIN ]]]");
                  if (quickLoginType==1) parseXmlString(loginXml);
                  
                  SessionController.log("wvHTTPConnector : PARSED XML!!! [[[ QUICK LOGIN ]]]");               
                  
                  // The entry is created with status 0 and code "200". The callback therefore runs
                  // while the status is still 0, and only afterwards is the status set to 1.
                  addResult(transactionId,0,"200","Successfully completed.");
                  SessionController.log("wvHTTPConnector : UPDATED LOGS!!!");
                  if (callbackCode>0)
                  {
                     SessionController.onCallback(callbackCode);
                  }
                  setResultStatus(findResultIndex(transactionId),1);
               }
               else
               {
                  // Setting the start time here, before any network call, is what lets the
                  // watchdog fail a send or read that blocks.
                  transactionStartTime=System.currentTimeMillis();
                  TransactionManager.setProgress(40);
                  // Update progress & add to results
                  addResult(transactionId,0,"100","");
            
                  // Update progress & send data                  
                  boolean disabled=false;
                  // A disabled transaction opens no connection and sends nothing. Unless
                  // stopRequested is set, it is then recorded with code "001" and status -1.
                  if (cancelFlag>0 || (ClientConfig.enabled && !stopRequested))
                  {
                     // do not send the message
                     disabled=true;
                  }
                  else if (asProxy)
                  {
                     // The socket path writes the HTTP request line and headers by hand. The body
                     // follows in the shared send step below, right after the blank line that ends
                     // the headers.
                     socketConnection=(SocketConnection)Connector.open("");
                     outputStream=socketConnection.openOutputStream();
                     String method="POST";
                     String uri=ClientConfig.serverUrl;
                     String contentType="application/vnd.wv.csp.wbxml";
                     if (plainXml)
                     {
                        if (requestType.equals("ColibriaLogin-Request"))
                        {
                           contentType="application/colibrialogin+xml";
                        }
                        else
                        {
                           contentType="application/vnd.wv.csp.xml";
                        }
                     }
                     // The request line carries the full server URL as its target rather than just
                     // a path.
                     outputStream.write((method+" "+uri+" HTTP/1.1\r\n").getBytes());
                     outputStream.write(("Content-Type: "+contentType+"\r\n").getBytes());
                     outputStream.write(("Content-Length: "+requestBytes.length+"\r\n").getBytes());
                     outputStream.write(("Expect: 100-continue\r\n").getBytes());
                     outputStream.write(("Proxy-Connection: Keep-Alive\r\n").getBytes());
                     outputStream.write(("Host: "+ClientConfig.serverUrl.substring(6)+"\r\n").getBytes());
                     outputStream.write(("Accept: "+contentType+"\r\n\r\n").getBytes());
                     
                  }
                  else
                  {
                     // The third argument asks the platform to raise timeout exceptions on this
                     // connection, which end up in the exception handler below as code "499".
                     httpConnection=(HttpConnection)Connector.open(ClientConfig.serverUrl,Connector.READ_WRITE,true);
                     httpConnection.setRequestMethod(HttpConnection.POST);
                     // The content type follows the body format: WBXML, generic plain XML, or a
                     // separate login type used only for the plain XML login request. The plain
                     // XML requests also ask for the connection to be closed after the reply.
                     if (!plainXml)
                     {
                        httpConnection.setRequestProperty("Content-Type", "application/vnd.wv.csp.wbxml");
                        httpConnection.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));
                        httpConnection.setRequestProperty("Accept", "application/vnd.wv.csp.wbxml");
                     }
                     else
                     {
                        if (requestType.equals("ColibriaLogin-Request"))
                        {
                           httpConnection.setRequestProperty("Content-Type", "application/colibrialogin+xml");
                           httpConnection.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));
                           httpConnection.setRequestProperty("Accept", "application/colibrialogin+xml");
                        }
                        else
                        {
                           httpConnection.setRequestProperty("Content-Type", "application/vnd.wv.csp.xml");
                           httpConnection.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));
                           httpConnection.setRequestProperty("Accept", "application/vnd.wv.csp.xml");
                        }
                        httpConnection.setRequestProperty("Connection", "Close");
                     }
                     outputStream=httpConnection.openOutputStream();
                  }
                  // send byte array   
                  if (!disabled)
                  {
                     // Closing the output stream completes the request body. For HttpConnection
                     // the request goes out no later than the getResponseCode call below.
                     outputStream.write(requestBytes);
                     outputStream.flush();
                     outputStream.close();                  
                  }
                  outputStream=null;
                  requestBytes=null;
                  
                  SessionController.log("wvHTTPConnector : SENT XML ["+transactionId+"] at "+System.currentTimeMillis());
                  iResponseCode=0;
                  String responseMessage="";
                  // When a stop is requested, the reply is never read. The entry stays at code
                  // "100" with status 0, and the finally block calls TransactionManager.exit.
                  if (!stopRequested)
                  {
                     if (disabled)
                     {
                        setResultCode(findResultIndex(transactionId),"001");
                        int index=findResultIndex(transactionId);
                        setResultStatus(index,-1);
                     }
                     else
                     {
                        // read response
                        if (asProxy)
                        {
                           inputStream=socketConnection.openInputStream();
                           // read headers
                           StringList headers=new StringList();
                           // meta counts progress through the CR LF CR LF sequence: CR moves 0 to
                           // 1, LF moves 1 to 2, CR moves 2 to 3, and LF in state 3 ends the
                           // header read. Any other byte drops back to 0, so "...OK\r\nHost:
                           // x\r\n\r\n" ends exactly at its last LF.
                           byte meta=0;
                           String data="";
                           int dataCount=0;
                           int clData=0;
                           boolean complete=false;
                           while (!complete)
                           {
                              clData=inputStream.read();
                              if (clData==-1)
                              {
                                 // end of stream
                                 complete=true;
                              }
                              else
                              {
                                 if (clData==13) // <CR> : new header
                                 {
                                    if (data!=null && !data.equals(""))
                                    {
                                       headers.add(data);
                                       data="";
                                    }
                                 }
                                 else if (clData!=10) // <LF> : ignore
                                 {
                                    data+=(char)clData;
                                 }
                                 switch (meta)
                                 {
                                 case 0:
                                    if (clData==13)  meta++;
                                    break;
                                 case 1:
                                    if (clData==10)  meta++;
                                    else meta=0;
                                    break;
                                 case 2:
                                    if (clData==13)  meta++;
                                    else meta=0;
                                    break;
                                 case 3:
                                    // blank line: end of headers
                                    if (clData==10)  complete=true;
                                    else meta=0;
                                    break;
                                 }
                              }
                           }
                           for (int f=0; f<headers.count; f++)
                           {
                              SessionController.log(headers.items[f]);
                              if (headers.items[f].startsWith("HTTP"))
                              {
                                 // Takes the text between the first and second spaces as the
                                 // status code. Example: "HTTP/1.1 200 OK" gives 200, and
                                 // responseMessage becomes " OK", which keeps its leading space.
                                 iResponseCode=Integer.parseInt(headers.items[f].substring(headers.items[f].indexOf(" ")+1,headers.items[f].indexOf(" ",headers.items[f].indexOf(" ")+1)));
                                 responseMessage=headers.items[f].substring(headers.items[f].indexOf(" ",headers.items[f].indexOf(" ")+1));
                                 SessionController.log("RESPONSE CODE : "+iResponseCode);
                              }
                           }
                           
                           if (iResponseCode==HttpConnection.HTTP_OK)
                           {
                              // SUCCESS
                              if (!plainXml)
                              {
                                 // READ BYTES
                                 ByteArrayOutputStream bos=new ByteArrayOutputStream(4096);
                                 // Reads at most 512 bytes per call into the 4096-byte buffer
                                 // until end of stream, so the body must be closed by the server
                                 // or the read blocks until the watchdog fires.
                                 responseBuffer=new byte[4096];
                                 int bytesRead;
                                 while ((bytesRead=inputStream.read(responseBuffer, 0, 512))!=-1)
                                 {
                                    bos.write(responseBuffer, 0, bytesRead);
                                 }
                                 responseBytes=bos.toByteArray();
                                 responseBuffer=null;                                 
                                 
                              }
                              else
                              {
                                 // READ TEXT
                                 if (cancelFlag==1)
                                 {
                                    serverCode="001";
                                    serverDesc="Transaction Cancelled";
                                 }
                                 else if (clientCapabilitiesRequested && !quickLoginMode)
                                 {
                                    parseXmlString(loginXml);
                                 }
                                 else if (!serviceInfoChecked || quickLoginMode)
                                 {
                                    isr=new InputStreamReader(inputStream,"UTF-8");
                                    parseXmlStream(isr);
                                 }
                                 SessionController.log("wvHTTPConnector : PARSED XML!!!");
                              }
                              
                              inputStream.close();
                              inputStream=null;
                              socketConnection.close();
                              socketConnection=null;
                           }
                           else
                           {
                              // An HTTP error keeps the numeric HTTP status as the result code,
                              // for example "404", with status -1.
                              errorCount++;
                              SessionController.log("wvHTTPConnector : HTTP ERROR!!! Response code: "+iResponseCode);
                              int index=findResultIndex(transactionId);
                              if (index>-1)
                              {
                                 setResultStatus(index,-1);
                                 setResultCode(index, ""+iResponseCode);
                              }
                           }
                            
                        }
                        else
                        {
                           // getResponseCode completes the request exchange and blocks until the
                           // status line arrives, so this is where a slow server holds the worker.
                           iResponseCode=httpConnection.getResponseCode();
                           responseMessage=httpConnection.getResponseMessage();
                           
                           SessionController.log("responseCode:"+iResponseCode);
                           SessionController.log("responseMessage:"+responseMessage);
                           
                           if (iResponseCode==HttpConnection.HTTP_OK)
                           {
                              // SUCCESS
                              SessionController.log("successfulTransaction:");
                              errorCount=0;
                              
                              if (!plainXml)
                              {
                                 // The reply body is read in 512-byte chunks until end of stream
                                 // and decoded later by parseWbxmlBytes.
                                 dataInput=httpConnection.openDataInputStream();
                                 // READ BYTES
                                 ByteArrayOutputStream bos=new ByteArrayOutputStream(4096);
                                 responseBuffer=new byte[4096];
                                 int bytesRead;
                                 while ((bytesRead=dataInput.read(responseBuffer, 0, 512))!=-1)
                                 {
                                    bos.write(responseBuffer, 0, bytesRead);
                                 }
                                 responseBytes=bos.toByteArray();
                                 responseBuffer=null;
                                 dataInput.close();
                                 dataInput=null;
                              }
                              else
                              {
                                 // READ TEXT
                                 inputStream=httpConnection.openInputStream();
                                 
                                 // Without a body stream, the transaction counts as a plain
                                 // success with code "200" and status 1.
                                 if (inputStream!=null)
                                 {
                                    // The same three-way choice as on the socket path: cancelled,
                                    // answered from loginXml, or parsed from the reply stream.
                                    if (cancelFlag==1)
                                    {
                                       serverCode="001";
                                       serverDesc="Transaction Cancelled";
                                    }
                                    else if (clientCapabilitiesRequested && !quickLoginMode)
                                    {
                                       parseXmlString(loginXml);
                                    }
                                    else if (!serviceInfoChecked || quickLoginMode)
                                    {
                                       isr=new InputStreamReader(inputStream,"UTF-8");
                                       parseXmlStream(isr);
                                    }
                                    SessionController.log("wvHTTPConnector : PARSED XML!!!");                              
                                 }
                                 else
                                 {
                                    setResultCode(findResultIndex(transactionId),"200");
                                    int index=findResultIndex(transactionId);
                                    setResultStatus(index,1);
                                 }
                                 
                                 inputStream.close();
                                 inputStream=null;
                              }
                              
                           }
                           else
                           {
                              errorCount++;
                              SessionController.log("wvHTTPConnector : HTTP ERROR!!! Response code: "+iResponseCode+" Message: "+responseMessage);
                              int index=findResultIndex(transactionId);
                              if (index>-1)
                              {
                                 setResultStatus(index,-1);
                                 setResultCode(index, ""+iResponseCode);
                              }
                           }
                           // Close connection
                           httpConnection.close();      
                           httpConnection=null;
                        }
                        
                        // Progress is set to 100 whether or not the reply was a 200.
                        TransactionManager.setProgress(100);      
                        
                        // Only a 200 reply is parsed; an HTTP error keeps its code and status -1.
                        if (iResponseCode==HttpConnection.HTTP_OK && !plainXml)
                        {
                           // An empty WBXML body is treated as success with code "200" and nothing
                           // parsed.
                           if (responseBytes.length>0)
                           {
                              if (cancelFlag==1)
                              {
                                 serverCode="001";
                                 serverDesc="Transaction Cancelled";
                              }
                              else
                              {
                                 parseWbxmlBytes(responseBytes);
                              }
                              responseBytes=null;                                 
                              SessionController.log("wvHTTPConnector : PARSED XML ["+transactionId+"] at "+System.currentTimeMillis());
                              // Normalises the server code: null becomes "200", any
                              // three-character code starting with '2' (for example "201") becomes
                              // "200", and "605" becomes "200". Other codes, such as "422" or
                              // "10100", pass through unchanged.
                              if (serverCode==null) serverCode="200";
                              if (serverCode.length()==3 && serverCode.charAt(0)=='2') serverCode="200";
                              if (serverCode.equals("605")) serverCode="200";
                              // The code is stored before the "10100" check below. A "10100" reply
                              // therefore keeps "10100" as its stored code but gets status 1,
                              // because serverCode is switched to "200" before the status
                              // decision.
                              setResultCode(findResultIndex(transactionId), serverCode);
                              SessionController.log("wvHTTPConnector : SERVER CODE: "+serverCode);
                              if (serverDesc!=null) 
                              {
                                 SessionController.log("wvHTTPConnector : SERVER DESC: "+serverDesc);
                              }
                              SessionController.log("wvHTTPConnector : UPDATED LOGS!!!");
                              // A "10100" reply sets ClientConfig.state to 2 and, when the
                              // description is non-empty, copies it into ClientConfig.salesUrl.
                              if (serverCode!=null && serverCode.equals("10100"))
                              {
                                 // get sales url from server desc
                                 serverCode="200";
                                 ClientConfig.state=2;
                                 if (serverDesc!=null && !serverDesc.equals(""))
                                 {
                                    ClientConfig.salesUrl=serverDesc;
                                 }
                              }
                              // Any code still not "200" after normalisation marks the transaction
                              // failed, for example "422", "005" for an HTML page, or "001" for a
                              // cancelled one.
                              if (serverCode!=null && !serverCode.equals("200"))
                              {
                                 setResultStatus(findResultIndex(transactionId),-1);                                 
                              }
                              else
                              {
                                 setResultStatus(findResultIndex(transactionId),1);
                              }
                              
                           }
                           else
                           {
                              setResultCode(findResultIndex(transactionId),"200");
                              int index=findResultIndex(transactionId);
                              setResultStatus(index,1);
                           }
                        }
                        else if (iResponseCode==HttpConnection.HTTP_OK)
                        {
                           if (serverCode==null) serverCode="200";
                           if (serverCode.length()==3 && serverCode.charAt(0)=='2') serverCode="200";
                           if (serverCode.equals("605")) serverCode="200";
                           setResultCode(findResultIndex(transactionId), serverCode);
                           SessionController.log("wvHTTPConnector : SERVER CODE: "+serverCode);
                           if (serverDesc!=null) 
                           {
                              SessionController.log("wvHTTPConnector : SERVER DESC: "+serverDesc);
                           }
                           SessionController.log("wvHTTPConnector : UPDATED LOGS!!!");
                           if (serverCode!=null && serverCode.equals("10100"))
                           {
                              // get sales url from server desc
                              serverCode="200";
                              ClientConfig.state=2;
                              if (serverDesc!=null && !serverDesc.equals(""))
                              {
                                 ClientConfig.salesUrl=serverDesc;
                              }
                           }
                           if (serverCode!=null && !serverCode.equals("200"))
                           {
                              setResultStatus(findResultIndex(transactionId),-1);
                           }
                           else
                           {
                              setResultStatus(findResultIndex(transactionId),1);
                           }
                        }
                     }
                  }
                  SessionController.log("wvHTTPConnector : RESPONSE CODE: "+iResponseCode);
                  SessionController.log("wvHTTPConnector : RESPONSE MSG: "+responseMessage);
               }
            }
            catch (Exception e)
            {
               // response parsing error            
               TransactionManager.setProgress(80);
               errorCount++;
               SessionController.log("wvHTTPConnector : HTTP PARSER ERROR! - "+e.getMessage());
               e.printStackTrace();
               if (dataInput != null) try { dataInput.close(); } catch (Exception x) {}
               if (inputStream != null) try { inputStream.close(); } catch (Exception x) {}
               if (outputStream != null) try { outputStream.close(); } catch (Exception x) {}
               if (httpConnection != null) try { httpConnection.close(); } catch (Exception x) {}
               
               requestBytes=null;
               responseBytes=null;
               responseBuffer=null;
               httpConnection=null;
               dataInput=null;
               inputStream=null;
               outputStream=null;
               int index=findResultIndex(transactionId);
               setResultStatus(index,-1);
               setResultCode(index, "499");
            }
            finally
            {
               // The finally block runs for every taken request, including quick logins and
               // failures, so busy is always cleared and the next request can go.
               cancelFlag=0;
               // Free variables and enable connector
               busy=false;   
               transactionId="";
               requestXml="";
               callbackCode=0;
               transactionStartTime=0;
               // This is the point where a stop request takes effect once the current transaction
               // is over.
               if (stopRequested)
               {
                  TransactionManager.exit();
               }
               // processPending on IMPSMidlet.iManager is called after every transaction, whatever
               // its outcome.
               IMPSMidlet.iManager.processPending();
            }
         }
         else
         {
            // When sleepIdle is set, an empty queue costs one yield and a one-second sleep per
            // pass, so a new request can wait up to about a second.
            if (sleepIdle)
            {
               // Sleep if no request in queue, avoid excessive cpu usage
               try
               {
                  yield();
                  sleep(1000);
               }
               catch (Exception ex) {}
            }
         }
      }
   }

   /**
    * Converts request XML to WBXML by walking it with XmlReader and replaying each event into a
    * WbxmlWriter. It uses the same tag pages 0 to 10 and the same attribute tables that
    * parseWbxmlBytes registers for replies. On any exception it returns whatever bytes were
    * written before the failure, possibly none.
    */
   private static byte[] encodeWbxml(String xmlString)
   {
      WbxmlWriter iWbxmlWriter=new WbxmlWriter();
      ByteArrayOutputStream bos=new ByteArrayOutputStream();
      
      String containerTag="";
      
      // Register attributes
      iWbxmlWriter.registerAttrStarts(0,WbxmlTags.attrStartPage0);
      // Register tags      
      iWbxmlWriter.registerTags(0,WbxmlTags.tagPage0);
      iWbxmlWriter.registerTags(1,WbxmlTags.tagPage1);
      iWbxmlWriter.registerTags(2,WbxmlTags.tagPage2);
      iWbxmlWriter.registerTags(3,WbxmlTags.tagPage3);
      iWbxmlWriter.registerTags(4,WbxmlTags.tagPage4);
      iWbxmlWriter.registerTags(5,WbxmlTags.tagPage5);
      iWbxmlWriter.registerTags(6,WbxmlTags.tagPage6);
      iWbxmlWriter.registerTags(7,WbxmlTags.tagPage7);
      iWbxmlWriter.registerTags(8,WbxmlTags.tagPage8);
      iWbxmlWriter.registerTags(9,WbxmlTags.tagPage9);
      iWbxmlWriter.registerTags(10,WbxmlTags.tagPage10);
      
      
      // Register attribute values
      iWbxmlWriter.registerAttrValues(0, WbxmlTags.attrValuePage0);
      
      try
      
      {
         iWbxmlWriter.setOutput(bos, null);
         iWbxmlWriter.startDocument("UTF-8");
         
         XmlReader xpp=new XmlReader();
         InputStreamReader isr=new InputStreamReader(new ByteArrayInputStream(xmlString.getBytes("UTF-8")),"UTF-8");
         xpp.setInput(isr);
         xpp.next();
         
         // Events without a name are skipped by the inner loop, so each pass starts on a start or
         // end tag.
         while (xpp.eventType!=XmlPullParser.END_DOCUMENT)
         {
            //  BEGIN_TAG, TEXT, END_TAG
            String tagName=xpp.name;            

            while (tagName==null)
            {
               xpp.next();
               tagName=xpp.name;
            }
            
            if (xpp.eventType==XmlPullParser.END_TAG)
            {
               iWbxmlWriter.endTag();  
               xpp.next();
               continue;
            }
            else if (tagName.equals("WV-CSP-Message") || tagName.equals("TransactionContent") || tagName.equals("PresenceSubList"))
            {
               containerTag=tagName;
            }
            else
            {
               iWbxmlWriter.startTag(null, tagName);
            }
            if ((tagName.equals("WV-CSP-Message")||tagName.equals("TransactionContent")||tagName.equals("PresenceSubList")) && xpp.eventType!=XmlPullParser.END_TAG)
            {
               iWbxmlWriter.startTag(null, containerTag);
               iWbxmlWriter.addAttribute(xpp.getAttributeName(0),xpp.getAttributeValue(0));
               containerTag="";
            }
            // After each tag the reader moves one event forward, and any text found there is
            // handed to attrValue.
            xpp.next();
            if (xpp.getText()!=null)
            {
               // add attribute value
               String txt=xpp.getText();
               iWbxmlWriter.attrValue(txt);
            }
         }
         
         iWbxmlWriter.flush();
      }
      catch (Exception e)
      {
      }
      return bos.toByteArray();
   }

   /**
    * Reads the string using the platform default encoding, both for getBytes and for the reader.
    */
   private void parseXmlString(String xmlString)
   {
      InputStreamReader isr=new InputStreamReader(new ByteArrayInputStream(xmlString.getBytes()));
      parseXmlStream(isr);
   }
   
   /**
    * Walks an XML reply and copies selected element texts into shared state: serverDesc,
    * serverCode, transactionId, ClientConfig.loggedIn, serverPollMin and transactionTimeout. Every
    * tag is logged, indented three spaces per nesting level. Any exception ends parsing silently
    * and keeps whatever was set so far.
    */
   private static void parseXmlStream(InputStreamReader isr)
   {
      byte level=0;
      String indent="";
      boolean detailedResult;
      try {
         detailedResult=false;
         XmlReader xpp=new XmlReader();
         xpp.setInput(isr);
         xpp.next();

         while (xpp.eventType!=XmlPullParser.END_DOCUMENT)
         {
            String tagName=xpp.name;
            // Skips events without a name, such as text between tags, so the checks below only see
            // tags.
            while (tagName==null)
            {
                xpp.next();
                tagName=xpp.name;
            }
            
            if (xpp.eventType==XmlPullParser.END_TAG)
            {
               SessionController.log("XML:"+indent+"</"+tagName+">");               
               if (level>0)
               {
                  level--;
                  indent="";
                  for (int i=0; i<level; i++)
                  {
                     indent+="   ";
                  }
               }
               // Closing a Result element copies the current serverCode into the transaction's
               // entry. The lookup uses transactionId, which a TransactionID element in the same
               // reply may already have replaced.
               if (tagName.equals("Result"))
               {
                  int index=findResultIndex(transactionId);
                  if (index>-1) resultList[index].value=serverCode;
               }
               xpp.next();
               continue;
            }
            else
            {
               level++;
               indent="";
               for (int i=0; i<level; i++)
               {
                  indent+="   ";
               }
               SessionController.log("XML:"+indent+"<"+tagName+">");               
            }
            
            // For elements that are only stepped into, advancing one event leaves their text for
            // the shared log step at the end of the loop.
            if (tagName.equals("UserID"))
            {
               xpp.next();
            }
            else if (tagName.equals("Poll"))
            {
               xpp.next();
            }
            else if (tagName.equals("Description") || tagName.equals("ResultDesc"))
            {
               xpp.next();
               serverDesc=xpp.getText();
            }
            else if (tagName.equals("DetailedResult"))
            {
               detailedResult=true;
            }
            else if (tagName.equals("Code") || tagName.equals("ResultCode"))
            {
               xpp.next();
               // Only the first Code is kept, unless serverCode is still the login preset "415" or
               // a DetailedResult element has been seen, after which each later Code replaces it.
               if (serverCode==null || serverCode.equals("415") || detailedResult)
               {
                  serverCode=xpp.getText();
               }
            }
            else if (tagName.equals("HTML") || tagName.equals("html"))
            {
               // An HTML root means the server returned a web page rather than a protocol reply,
               // recorded as code "005".
               serverCode="005";
            }
            else if (tagName.equals("TransactionID"))
            {
               xpp.next();
               transactionId=xpp.getText();
            }
            else if (tagName.equals("SessionID"))
            {
               xpp.next();
               // Any SessionID in the reply marks the client as logged in.
               if (!ClientConfig.loggedIn)
               {
                  ClientConfig.loggedIn=true;
               }
               
            }
            else if (tagName.equals("Name"))
            {
               xpp.next();
            }
            else if (tagName.equals("Value"))
            {
               xpp.next();
            }
            else if (tagName.equals("ServerPollMin"))
            {
               xpp.next();
               // ServerPollMin is stored in ClientConfig.serverPollMin, with "3" when the element
               // has no text.
               ClientConfig.serverPollMin=xpp.getText();
               if (ClientConfig.serverPollMin==null) 
               {
                  ClientConfig.serverPollMin="3";
               }
               
            }
            else if (tagName.equals("URL"))
            {
               xpp.next();
            }
            else if (tagName.equals("TransactionTimeout"))
            {
               xpp.next();
               String timeout=xpp.getText();
               if (timeout!=null && !timeout.equals(""))
               {
                  // The value is in seconds and stored in milliseconds, for example "45" becomes
                  // 45000, which the watchdog then compares against. Non-numeric text throws and
                  // ends parsing.
                  ClientConfig.transactionTimeout=Integer.parseInt(timeout)*1000;
               }
               
            }
            else if (tagName.equals("PollingFrequency"))
            {
               xpp.next();
               String setting=xpp.getText();
               if (setting!=null && !setting.equals(""))
               {
                  int frequency=Integer.parseInt(setting);
               }
            }
            
            // Text shorter than 12288 characters is logged. Null or longer text instead moves the
            // reader one event on, so oversized text is never copied into the log.
            if (xpp.getText()!=null && xpp.getText().length()<12288)
            {
               SessionController.log("XML:"+indent+"   "+xpp.getText());
            }
            else
            {
               // string is too large
               xpp.next();
            }
            

         }
      } catch (Exception e) {}
   }
   /**
    * Decodes a WBXML reply with the same tag and attribute tables as encodeWbxml and applies the
    * same rules as parseXmlStream for Code, Description, TransactionID, SessionID, ServerPollMin
    * and Result. It also stores Password into ClientConfig.password and sends Description texts
    * that follow a GetSPInfo-Response tag to ClientConfig.spInfoDescriptions. Exceptions are
    * printed, and the values set before the failure stay in place.
    */
   private static void parseWbxmlBytes(byte[] byteArray)
   {
      boolean desc=false;
      boolean detailedResult=false;
      byte level=0;
      String indent="";
      
      try
      {
         // Tokenize WBXML
         WbxmlDecoder iWbxmlDecoder;
         
         // Initialize bytes array stream
         iWbxmlDecoder=new WbxmlDecoder();
         
         // Register attributes
         iWbxmlDecoder.registerAttrStarts(0,WbxmlTags.attrStartPage0);
         
         // Register tags
         iWbxmlDecoder.registerTags(0,WbxmlTags.tagPage0);
         iWbxmlDecoder.registerTags(1,WbxmlTags.tagPage1);
         iWbxmlDecoder.registerTags(2,WbxmlTags.tagPage2);
         iWbxmlDecoder.registerTags(3,WbxmlTags.tagPage3);
         iWbxmlDecoder.registerTags(4,WbxmlTags.tagPage4);
         iWbxmlDecoder.registerTags(5,WbxmlTags.tagPage5);
         iWbxmlDecoder.registerTags(6,WbxmlTags.tagPage6);
         iWbxmlDecoder.registerTags(7,WbxmlTags.tagPage7);
         iWbxmlDecoder.registerTags(8,WbxmlTags.tagPage8);
         iWbxmlDecoder.registerTags(9,WbxmlTags.tagPage9);
         iWbxmlDecoder.registerTags(10,WbxmlTags.tagPage10);
         

         // Register attribute values
         iWbxmlDecoder.registerAttrValues(0, WbxmlTags.attrValuePage0);
         
         // Parse XML
         iWbxmlDecoder.setInput(new ByteArrayInputStream(byteArray),"UTF-8");
         
         iWbxmlDecoder.next();
         // The loop ends on the decoder's END_DOCUMENT token. Every branch either advances the
         // decoder or falls through to the text step, which advances it when there is no short
         // text.
         while (iWbxmlDecoder.tokenType!=XmlPullParser.END_DOCUMENT)
         {
            String tagName=iWbxmlDecoder.name;
            while (tagName==null)
            {
                iWbxmlDecoder.next();
                tagName=iWbxmlDecoder.name;
            }
            
            if (iWbxmlDecoder.tokenType==XmlPullParser.END_TAG)
            {
               SessionController.log(indent+"</"+tagName+">");
               
               if (level>0)
               {
                  level--;
                  indent="";
                  for (int i=0; i<level; i++)
                  {
                     indent+="   ";
                  }
               }
               // As in parseXmlStream, the end of a Result element stores the current serverCode
               // on the entry for transactionId.
               if (tagName.equals("Result"))
               {
                  int index=findResultIndex(transactionId);
                  if (index>-1) resultList[index].value=serverCode;
               }
               
               iWbxmlDecoder.next();
               continue;
            }
            else
            {
               level++;
               indent="";
               for (int i=0; i<level; i++)
               {
                  indent+="   ";
               }
               SessionController.log(indent+"<"+tagName+">");               
               
               if (tagName.equals("ContentType"))
               {
                  iWbxmlDecoder.next();
               }
               else if (tagName.equals("UserID"))
               {
                  iWbxmlDecoder.next();
               }
               else if (tagName.equals("Poll"))
               {
                  iWbxmlDecoder.next();
               }
               else if (tagName.equals("Description"))
               {
                  iWbxmlDecoder.next();
                  // After a GetSPInfo-Response start tag, Description texts go to
                  // ClientConfig.spInfoDescriptions instead of serverDesc.
                  if (desc)
                  {
                     ClientConfig.spInfoDescriptions.add(iWbxmlDecoder.text);
                  }
                  else
                  {
                     serverDesc=iWbxmlDecoder.text;
                  }
               }
               else if (tagName.equals("DetailedResult"))
               {
                  detailedResult=true;
               }
               else if (tagName.equals("Code"))
               {
                  iWbxmlDecoder.next();
                  // Same rule as in parseXmlStream: the first Code wins unless the login preset
                  // "415" is still in place or a DetailedResult has been seen.
                  if (serverCode==null || serverCode.equals("415") || detailedResult)
                  {
                     serverCode=iWbxmlDecoder.text;
                  }
               }
               else if (tagName.equals("HTML") || tagName.equals("html"))
               {
                  serverCode="005";
               }
               else if (tagName.equals("SessionType"))
               {
                  iWbxmlDecoder.next();
               }
               else if (tagName.equals("TransactionMode"))
               {
                  iWbxmlDecoder.next();
               }
               else if (tagName.equals("TransactionID"))
               {
                  iWbxmlDecoder.next();
                  transactionId=iWbxmlDecoder.text;
               }
               else if (tagName.equals("SessionID"))
               {
                  iWbxmlDecoder.next();
                  if (!ClientConfig.loggedIn)
                  {
                     ClientConfig.loggedIn=true;
                  }
                  
               }
               else if (tagName.equals("Name"))
               {
                  iWbxmlDecoder.next();
               }
               else if (tagName.equals("Value"))
               {
                  iWbxmlDecoder.next();
               }
               else if (tagName.equals("URL"))
               {
                  iWbxmlDecoder.next();
               }
               else if (tagName.equals("Password"))
               {
                  iWbxmlDecoder.next();
                  ClientConfig.password=iWbxmlDecoder.text;
               }
               else if (tagName.equals("ServerPollMin"))
               {
                  iWbxmlDecoder.next();
                  ClientConfig.serverPollMin=iWbxmlDecoder.text;
                  if (ClientConfig.serverPollMin==null) 
                  {
                     ClientConfig.serverPollMin="3";
                  }
                  
               }
               else if (tagName.equals("GetSPInfo-Response"))
               {
                  // From this tag on, desc stays true for the rest of the reply, so every later
                  // Description goes to the service-info list.
                  desc=true;
               }
            }
            
            if (iWbxmlDecoder.text!=null && iWbxmlDecoder.text.length()<12288)
            {
               // keep passwords out of the log
               SessionController.log(indent+"   "+(tagName.equals("Password") ? "***" : iWbxmlDecoder.text));
            }
            else
            {
               // string is too large
               iWbxmlDecoder.next();
            }
         }
      }
      catch (Exception e) 
      {
         System.out.println("Parse exception: "+e);
         e.printStackTrace();
      }
      
   }
   
   // Appends a request to the send queue
   public static synchronized void enqueueRequest(String id, String xml, int flag)
   {
      
      // Requests are silently dropped when the id is null or empty, and also while
      // ClientConfig.enabled is true.
      if ((id!=null) && (!id.equals("")) && !ClientConfig.enabled)
         try
         {
            // An empty queue is rebuilt as a fresh one-slot array. Otherwise the array grows by
            // one through a full copy, for example a count of 2 gives a new array of 3 with the
            // request at index 2.
            if (requestCount==0)
            {
               requestQueue=null;
               requestQueue=new QueuedRequest[1];                  
               requestQueue[0]=new QueuedRequest();
               requestQueue[0].id=id;
               requestQueue[0].xml=xml;
               requestQueue[0].flag=flag;
            }                        
            else
            {
               QueuedRequest[] aTempArray=new QueuedRequest[requestCount+1];
               System.arraycopy(requestQueue, 0, aTempArray, 0, requestCount);
               aTempArray[requestCount]=new QueuedRequest();
               aTempArray[requestCount].id=id;
               aTempArray[requestCount].xml=xml;
               aTempArray[requestCount].flag=flag;
               requestQueue=null;
               requestQueue=aTempArray;
            }
            requestCount++;
            SessionController.log("wvHTTPConnector : ADDED XML TO QUEUE ["+id+"] at "+System.currentTimeMillis());
         }
         catch (OutOfMemoryError oome)
         {               
            SessionController.log("wvHTTPConnector : FAILED TO XML TO QUEUE DUE TO OOME ["+id+"] at "+System.currentTimeMillis());
         }
         
   }
   
   // Removes the first queued request with the given id
   private static synchronized void removeRequest(String id)
   {
         
      if (id==null)
      {
         return;
      }
      
      // With one entry left, the queue is reset only when the id matches. A count of 0 falls
      // through to the loop below, which finds nothing.
      if (requestCount==1)
      {
         if (requestQueue[0].id.equals(id))
         {
            requestQueue=null;
            requestQueue=new QueuedRequest[1];                  
            requestQueue[0]=new QueuedRequest();
            requestCount=0;                  
         }
      }
      else
      {
         int index=-1;
         for (int i=0; i<requestCount; i++)
         {
            if ((index<0) && (requestQueue[i].id.equals(id)))
            {
               index=i;
            }
         }
         if (index>=0)
         {

                  
            // Example: with 3 entries and a match at index 1, the new array holds 2 entries: index
            // 0 is copied as is, and the old index 2 moves to index 1.
            requestCount--;
            QueuedRequest[] aTempArray=new QueuedRequest[requestCount];
            if (index>0) System.arraycopy(requestQueue,0,aTempArray,0,index);
            if (index<requestCount) System.arraycopy(requestQueue,index+1,aTempArray,index,requestCount-index);
            
            requestQueue=null;
            requestQueue=aTempArray;
         }
      }
   }
   /**
    * The bounds check uses the array length rather than requestCount. run only calls it with index
    * 0 after checking that requestCount is above 0.
    */
   private static String getRequestId(int index)
   {
      
      if (index>=0 && index<requestQueue.length)
      {
         return requestQueue[index].id;
      }
      else
      {
         return null;
      }
   }
   private static String getRequestXml(int index)
   {
      if (index>=0 && index<requestQueue.length)
      {
         return requestQueue[index].xml;
      }
      else
      {
         return null;
      }
   }
   /**
    * Returns 0 for an index out of range, the same value that means no callback.
    */
   private static int getRequestFlag(int index)
   {

      if (index>=0 && index<requestQueue.length)
      {
         return requestQueue[index].flag;
      }
      else
      {
         return 0;
      }
   }
   
   // Adds a result entry or updates the existing one for the transaction
   private static synchronized void addResult(String aTransactionID, int iStatus, String iStatusCode, String iMessage)
   {
      
      // Entries without an id are ignored. iMessage is never stored and is only printed when the
      // list was empty.
      if ((aTransactionID!=null) && (!aTransactionID.equals("")))
      {
         if (resultCount==0)
         {
            resultList=null;
            resultList=new Settings[1];
            resultList[0]=new Settings();
            resultList[0].text=aTransactionID;
            resultList[0].mode=(byte)iStatus;
            resultList[0].value=iStatusCode;
            resultCount=1;
            
            System.out.println("addResult, aTransactionID:"+aTransactionID);
            System.out.println("addResult, iStatus:"+iStatus);
            System.out.println("addResult, iStatusCode:"+iStatusCode);
            System.out.println("addResult, iMessage:"+iMessage);
         }
         else
         {
            // An existing entry is updated in place and keeps its position, so the eviction in run
            // always removes the entry that was first added, not the one updated least recently.
            int index=findResultIndex(aTransactionID);
            if (index>=0)
            {
               resultList[index].text=aTransactionID;
               resultList[index].mode=(byte)iStatus;
               resultList[index].value=iStatusCode;
            }
            else
            {
               Settings[] aTempArray = new Settings[resultCount+1];
               System.arraycopy(resultList, 0, aTempArray, 0, resultCount);
               aTempArray[resultCount]=new Settings();
               aTempArray[resultCount].text=aTransactionID;
               aTempArray[resultCount].mode=(byte)iStatus;
               aTempArray[resultCount].value=iStatusCode;
               
               resultList=null;
               resultList=aTempArray;
               resultCount++;

            }
         }
      }
   }

   // Removes the first result entry for the transaction
   private static synchronized void removeResult(String aTransactionID)
   {
      
      if (aTransactionID==null)
      {
         return;
      }
      
      // Same removal scheme as removeRequest: with one entry, reset only on a match; otherwise
      // copy around the first matching index.
      if (resultCount==1)
      {
         if (resultList[0].text.equals(aTransactionID))
         {
            resultList=null;
            resultList=new Settings[1];                   
            resultList[0]=new Settings();
            resultCount=0;                  
         }
      }
      else
      {
         int index=-1;
         for (int i=0; i<resultCount; i++)
         {
            if ((index<0) && (resultList[i].text.equals(aTransactionID)))
            {
               index=i;
            }
         }
         if (index>=0)
         {               
            
            resultCount--;
            Settings[] aTempArray=new Settings[resultCount];
            if (index>0) System.arraycopy(resultList,0,aTempArray,0,index);
            if (index<resultCount) System.arraycopy(resultList,index+1,aTempArray,index,resultCount-index);
            
            resultList=null;
            resultList=aTempArray;                  
         }
      }
   }
   
   /**
    * Linear scan that returns the first entry whose text equals the id. It returns -1 for a null
    * id, for an empty list, or when nothing matches, and the setters below ignore -1.
    */
   public static int  findResultIndex(String aTransactionID)
   {
      if (aTransactionID==null)
      {
         return -1;
      }
      
      int index=-1;
      if (resultCount>0)
      {
      
         for(int i=0; i<resultCount; i++)
         {
            if(resultList!=null&&index<0&&resultList[i].text.equals(aTransactionID))
            {
               index=i;
            }
         }
      }
      
      return index;
   }
   
   private static String getResultId(int index)
   {
      
      if (index>=0 && index<resultList.length)
      {
         return resultList[index].text;
      }
      else
      {
         return null;
      }
   }
   
   /**
    * Returns 0 for an index out of range, which reads the same as a pending entry.
    */
   public static int getResultStatus(int index)
   {
      
      if (index>=0 && index<resultList.length)
      {
         return resultList[index].mode;
      }
      else
      {
         return 0;
      }
   }
   public static String getResultCode(int index)
   {
      
      if (index>=0 && index<resultList.length)
      {
         return resultList[index].value;
      }
      else
      {
         return null;
      }
   }
   
   /**
    * The status is stored as a byte. The values used here (-1, 0, 1) fit without change.
    */
   public static void setResultStatus(int index, int newStatus)
   {
      
      if (index>=0 && index<resultList.length)
      {
         resultList[index].mode=(byte)newStatus;
      }
   }
   
   public static void setResultCode(int index, String newCode)
   {
      
      if (index>=0 && index<resultList.length)
      {
         resultList[index].value=newCode;
      }
   }
   
   /**
    * Read by the watchdog to choose between exiting and reconnecting after a timeout.
    */
   public static boolean isStopRequested()
   {
      return stopRequested;
   }
}
