package com.milavik.de.contact.httpserver;

import com.milavik.awd.JobServer.JobServer;
import com.milavik.de.util.StringHelpers;
import com.milavik.awd.util.awdError;
import com.milavik.awd.util.log;
import com.milavik.awd.util.whiteboard.wbDataset;
import com.milavik.de.DEMaster;
import com.milavik.deloader.DELoader2;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
  * this is a simple HttpServer, written in Java.
  */
public class HttpServer extends JobServer implements Runnable {
  
  static final String CLASS_NAME = "com.milavik.awd.hostmanager.servers.httpserver.HttpServer";

  private int m_iPort = -1;

  private int m_iBacklog = 10;

  private ServerSocket m_listen_socket = null;

  private Thread m_thread = null;

  private boolean m_fRun = true;
  
  private static DEMaster m_de = null;

  public void init(wbDataset config)
    throws awdError {

    super.init(config);

    try {

      this.m_iPort = StringHelpers.intValue(config.getChildText("port"), 12944);
      this.m_iBacklog = StringHelpers.intValue(config.getChildText("socketBacklog"), 50);
      String deconfig = config.getChildText("deconfig");
      log
          .debug(
          "\t" + this.getName() + " - going to listen on port "
          + this.m_iPort);
      
      if(m_de == null)
      {
    	  System.out.println("Starting DE From the Jar File");
    	  System.out.println("DEConfig: " + deconfig);
    	  m_de = DEMaster.getSingleton(deconfig);
      }

      // catch everything
    } catch (Exception e) {

      throw new awdError(e, "HttpServer::init");
    }
    this.start();
    if (this.m_listen_socket == null || this.m_listen_socket.isClosed()) {

      throw new awdError(
          new IOException("HttpServer could not listen on port " + this.m_iPort),
          "HttpServer::init");
    }
  }

  /**
   * Start the server by opening the listening socket and starting the listener thread
   */
  public void start() {

    this.m_fRun = true;
    this.m_thread = new Thread(this);
    this.m_thread.setPriority(Thread.MAX_PRIORITY - 1);
    this.m_thread.setDaemon(true);
    try {
    	// Create the ServerSocket for listening
      this.m_listen_socket = new ServerSocket(m_iPort, m_iBacklog);
      this.m_thread.start();
      System.out.println("HttpServer: Listening on port: " + m_iPort);
    } catch (IOException e) {

      System.out.println("HttpServer Exception caught: " + e.toString());
    }
  }

  /**
   * stop the server by closing down the listening socket and interrupting the listener thread
   */
  public void stop() {

    try {
      this.m_fRun = false;

      // close the listening socket
      this.m_listen_socket.close();

      // interupt any Thread in an accept call
      m_thread.interrupt();

      // the port is free once the listener thread has left its accept call
      m_thread.join();
    } catch (Exception e2) {

      System.out.println("Exception caught: " + e2.toString());
      DELoader2.getLogger().log(
          8,
          CLASS_NAME,
          "stop()",
          "Exception caught: " + e2.toString());
    }
  }

  /**
   * the run method of the HttpServer thread. Listen for a connection, if one comes, hand it to
   * a new worker thread, go back to listening.
   */
  public void run() {

    Socket socket = null;
    Thread connection = null;

    DELoader2.getLogger().log(
        2,
        CLASS_NAME,
        "run()",
        "Thread started");
    try {

      while (m_fRun) {

        // new connection coming in, listen for it
        socket = this.m_listen_socket.accept();

        System.out.println("HttpServer: New Request: "
            + Thread.currentThread().getName());
        DELoader2.getLogger().log(
            2,
            CLASS_NAME,
            "run()",
            "HttpServer: New Request: "
            + Thread.currentThread().getName());

        // create a new worker thread
        HttpConnection workerThread = new HttpConnection(socket);
        // start the thread (start() calls run() on worker thread)

        connection = new Thread(workerThread);
        connection.start();
      }

      DELoader2.getLogger().log(
          2,
          CLASS_NAME,
          "run()",
          "Thread is going away");
      // catch this exception and let it finish
    } catch (IOException e) {

      DELoader2.getLogger().log(
          8,
          CLASS_NAME,
          "start()",
          "Exception while listening for connections: "
          + e.toString());
    }
  }
}
