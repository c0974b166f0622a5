package com.solvinex.lb;

import com.solvinex.CdMain;
import com.solvinex.Util;
import com.solvinex.common.LBProperties;
import com.solvinex.common.Logger;
import com.solvinex.common.RxXML;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents a port from the point of view of the load balancer. <br>
 * This is where the real servers are accumulated and a pool is created to 
 * process the connections.
 */
public class CdPort implements LBProperties
{
	/**
	 * init runs first because fromXML fills the lists and socket options it creates.
	 */
	public CdPort(Element e)
	{
		init();
		fromXML(e);
	}
	
	public CdPort(String port , String protocol)
	{
		init();

		m_port = port;
		m_protocolName = protocol;
		m_protocol = CdProtocolFactory.getProtocol(m_protocolName);			
	}
	
	private void init()
	{
		// The logger is static and shared by all ports, so it is looked up only once.
		if(m_logger == null)
		{
			m_logger = CdMain.getLogger();
		}

		m_realServers = new ArrayList(10);
		m_processor = new CdProcessor();
		
		m_inSocket = new CdSocket("internal");
		m_outSocket = new CdSocket("external");
		
		m_clientCache = new Hashtable(10);
		m_nextIndex = 0;
		// Counts how many picks in a row the current server has had toward its weight.
		m_wtUsed = 1;
	}
	
	/**
	 * Starts the port server to start accepting new connections.
	 * Also sets up the pool for processing connections
	 */
	public boolean start()
	{
		m_pool = m_processor.createProcessorPool();
		m_serverT = new CdPortServerT(this);
		m_serverT.start();

		// The cleaner receives the sticky time in force now; if it is 0, that thread exits at once
		// and setStickiness cannot revive it before the next start.
		m_cacheMgrT = new CdCacheMgrT("CdCacheMgrT-" + m_port, m_clientCache, m_stickyTime);
		m_cacheMgrT.start();
		
		m_monitorT = new CdRealServerMonitorT(this);
		m_monitorT.start();
		
		// Each start begins with no sticky mappings.
		m_clientCache.clear();
		
		return true;
	}

	/**
	 * Stops the port server - that is stops accepting new connections
	 * Also shutsdown the draining threads
	 */
	public boolean stop()
	{
		try
		{
			// Stops accepting first so no new handlers get queued, then the helper threads, then
			// the pool. An exception at any step skips the rest and returns false.
			m_serverT.shutdown();
			m_serverT = null;

			m_cacheMgrT.shutdown();
			m_cacheMgrT = null;
			
			m_monitorT.shutdown();
			m_monitorT = null;
			
			m_pool.shutdownNow();
			// Waits at most 30 seconds for running tasks after they are interrupted.
			m_pool.awaitTermination(30, TimeUnit.SECONDS);
			m_pool = null;
		}
		catch(Exception e)
		{
			m_logger.log(e);
			return false;
		}
		
		return true;
	}

	/** 
	 * gets all the real servers corresponding to the port
	 */
	public ArrayList getRealServers()
	{
		return m_realServers;
	}
	
	/**
	 * Adds a new real server
	 */
	public void addRealServer(String ip, int port, int weight)
	{
		m_realServers.add(new CdRealServer(ip, port, weight));
	}
	
	/** 
	 * Clears the real server list
	 */
	public void clear()
	{
		m_realServers.clear();
		m_nextIndex = 0; // the turn starts again within the new list
	}
	
	/**
	 * gets the next available real server <br>
	 * right now this is round robin based
	 */
	public CdRealServer getNextServer(InetAddress addr)
	{
		// Locking the list keeps the round-robin index, the weight counter and the cache lookup
		// consistent across handler threads.
		synchronized(m_realServers)
		{
			CdRealServer retVal = null;
			CdCacheObject cachedObj = null;
			
			if(m_stickyTime > 0)
			{
				// The cache is keyed by client address, so all connections from one address share
				// a server while the entry lives.
				cachedObj = (CdCacheObject)m_clientCache.get(addr);
				
				if(cachedObj != null)
				{
					retVal = (CdRealServer)cachedObj.getObject();
					// if the cached realserver is not up let's
					// remove it and change to another round robin
					// style		
					if(!retVal.getStatus())
					{
						m_clientCache.remove(addr);
						retVal = null;
					}
					
					// Touching the entry keeps it alive for another sticky interval.
					cachedObj.setModifiedTime();
				} 
			}
			
			int len = m_realServers.size();
			if(retVal == null)  // did not get it from sticky search
			{
				// Requires at least one real server, with m_nextIndex below the list size; an
				// empty list makes get throw.
				retVal =  (CdRealServer)m_realServers.get(m_nextIndex);
				if(!retVal.getStatus())
				{
					int i = 0;
					// Scans each position once, wrapping around. If all servers are down, the last
					// one checked is the server at m_nextIndex itself, which is returned still
					// down.
					while(i < len)
					{	
						i++;
						int temp = m_nextIndex+i;
						// Wraps past the end, e.g. with len 3, index 2 and i 2, temp 4 becomes 1.
						temp = temp > len-1 ? (temp-len) : temp;
	
						retVal = (CdRealServer)m_realServers.get(temp);
						
						if(retVal.getStatus())
						{
							// found one!
							m_nextIndex = temp;
							// reset the counter
							m_wtUsed = 1;
							break;
						}
					}
				}
								
				// now set the next index
				int wt = retVal.m_weight;
				// Weighted round robin: a server of weight 3 is returned three times in a row
				// (counter 1, 2, 3) before the index advances. A weight of 1 or less advances on
				// every pick.
				if(m_wtUsed >= wt)
				{
					// reset the weight used
					m_wtUsed = 1;
					// and point to the next index
					if(m_nextIndex == (len -1))
					{
						m_nextIndex = 0;
					}
					else
					{
						m_nextIndex++;
					}
				}
				else
				{
					m_wtUsed++;
				}
				
				// Only new picks are cached; a sticky hit keeps its existing entry.
				if(m_stickyTime > 0)
				{
					// add to the client cache
					m_clientCache.put(addr, new CdCacheObject(retVal));	
				}
			}
			return retVal;
		}		
	}
	
	/**
	 * Actual job of handling the new connection - handoff to another thread
	 * in the pool to handle the correct real server. 
	 */
	public void handleIncoming(Socket in)
	{
		// The handler connects and starts the drains on a pool thread, so accept returns at once.
		try
		{
			m_pool.execute(new CdConnectionHandlerT(this, in));
		}
		catch(RejectedExecutionException ree)
		{
			// all max threads are busy and qsize tasks wait: this connection is refused
			try
			{
				in.close();
			}
			catch(IOException e)
			{
			}
		}
	}
	
	/**
	 * gets the pool used for processing connections
	 */
	public ExecutorService getPool()
	{
		return m_pool;
	}
	
	public String getPort()
	{
		return m_port;
	}

	public void setPort(String port)
	{
		m_port = port;
	}
	
	public boolean getStatus()
	{
		if(m_serverT != null && m_serverT.isAlive())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public String getProtocolStr()
	{
		return m_protocolName;
	}
	
	public CdProtocol getProtocol()
	{
		return m_protocol;
	}
	
	public void setStickiness(long time)
	{
		// Waking the cleaner applies the new interval; setting 0 or less makes it exit.
		m_stickyTime = time;
		if(m_cacheMgrT != null)
		{
			m_cacheMgrT.setSleepTime(m_stickyTime);
		}
	}
	
	public void setPingTime(long time)
	{
		m_pingTime = time;
		if(m_monitorT != null)
		{
			m_monitorT.setPingTime(m_pingTime);
		}
	}
	
	public long getStickiness()
	{
		return m_stickyTime;
	}
	
	public long getPingTime()
	{
		return m_pingTime;
	}
	
	public CdSocket getInSocketOpts()
	{
		return m_inSocket;
	}
	
	public CdSocket getOutSocketOpts()
	{
		return m_outSocket;
	}
	
	public void incrementLiveCnt()
	{
		m_liveCnt++;
	}
	
	public void decrementLiveCnt()
	{
		m_liveCnt--;
	}
	
	public int getLiveCnt()
	{
		return m_liveCnt;
	}
	
	public CdPortServerT getServerT()
	{
		return m_serverT;
	}
	
	/** 
	 * populate contents from the XML file
	 */
	public void fromXML(Element e)
	{
		String temp = null;
		
		m_port = e.getAttribute("number");                 
		
		if(m_logger.isEnabled())
		{
			m_logger.debug("Port mapped: " + m_port);
		}
		
		m_protocolName = Util.getChildNodeValue(e, "protocol");
		if(m_protocolName == null || m_protocolName.length() == 0)
		{
			m_protocolName = DEFAULT_PROTOCOL;
		}
		m_protocol = CdProtocolFactory.getProtocol(m_protocolName);			

		temp = Util.getChildNodeValue(e, "stickinessTime");
		// Stickiness defaults to 0, which is off; the ping interval defaults to 20000 ms.
		m_stickyTime = Util.parseLong(temp, DEFAULT_STICKINESS);
		
		temp = Util.getChildNodeValue(e, "pingTime");
		m_pingTime = Util.parseLong(temp, DEFAULT_PING_TIME);
		
		if(m_logger.isEnabled())
		{
			m_logger.debug("Port mapped: " + m_port + ": Protocol: " + m_protocol);
		}
		
		// now iterate and find the real servers
		NodeList nl = e.getElementsByTagName("realServer");
		for(int i = 0; i < nl.getLength(); i++)
		{
			CdRealServer r = new CdRealServer((Element)nl.item(i));
			// Servers are appended, so calling fromXML again adds to the existing list.
			m_realServers.add(r);
		}
		
		// this should be only one pool and hence picking up only the first one
		nl = e.getElementsByTagName("pool");
		if(nl.item(0) != null)
		{				
			m_processor.fromXML((Element)nl.item(0));
		}		
		
		// now iterate and find the socket options
		nl = e.getElementsByTagName("socketOpt");
		for(int i = 0; i < nl.getLength(); i++)
		{
			Element socketOpt = (Element)nl.item(i);
			// Any other type, including a missing attribute, configures the outbound side.
			if(socketOpt.getAttribute("type").equals("internal"))  // internal side
			{
				m_inSocket.fromXML(socketOpt);
			}
			else // external side
			{
				m_outSocket.fromXML(socketOpt);
			}
		}		
	}
	
	/** 
	 * output contents to the XML buffer
	 */
	public void toXML(RxXML buf)
	{
		buf.addElementWithAttrs("port");
		buf.addAttribute("number", m_port);
		buf.endAttributes();
		
		buf.addElement("protocol", m_protocolName);
		buf.addElement("stickinessTime", m_stickyTime);
		buf.addElement("pingTime", m_pingTime);
		
		int len = m_realServers.size();
		for(int i = 0; i < len; i++)
		{
			CdRealServer r = (CdRealServer)m_realServers.get(i);
			r.toXML(buf);
		}
		
		m_processor.toXML(buf);
		m_inSocket.toXML(buf);
		m_outSocket.toXML(buf);
		
		buf.endElement("port");
	}

	// class that represents a real server
	public class CdRealServer
	{
		public CdRealServer(String ip, int port, int weight)
		{
			m_realIp = ip;
			m_realPort = port;
			m_weight = weight;
			init();
		}
		
		public CdRealServer(Element e)
		{
			fromXML(e);
			init();
		}
		
		private void init()
		{
			try
			{
				// The host is resolved once; if that fails, m_realAddr stays null and every
				// getSocket marks the server down.
				m_realAddr = InetAddress.getByName(m_realIp);
			}
			catch(UnknownHostException uhe)
			{
				m_logger.log(uhe);
			}
		}
		
		/**
		 * The caller owns the returned socket and must close it. Returns null and marks the server
		 * down on failure; only ping or setStatus marks it up again.
		 */
		public Socket getSocket()
		{
			Socket s = null;
			try
			{
				if(m_realAddr != null)
				{
					s = new Socket(m_realAddr, m_realPort);
				}
				else
				{
					m_realStatus = false;
				}
			}
			catch(IOException e)
			{
				if(m_logger.isEnabled())
				{
					m_logger.debug("Real server DOWN for IP: " + m_realIp);
				}
				
				m_realStatus = false;
			}
			
			return s;
		}
		
		public boolean ping()
		{
			Socket s = getSocket();
			
			if(s != null)
			{
				try
				{
					s.close();
				}
				catch(IOException e)
				{
				}

				m_realStatus = true;
				return true;
			}
			
			return false;
		}
		
		public String getIp()
		{
			return m_realIp;
		}

		public int getPort()
		{
			return m_realPort;
		}

		public String getPortStr()
		{
			return String.valueOf(m_realPort);
		}

		public int getWeight()
		{
			return m_weight;
		}
		
		public String getWeightStr()
		{
			return String.valueOf(m_weight);
		}
		
		public void setStatus(boolean status)
		{
			m_realStatus = status;
		}
		
		public boolean getStatus()
		{
			return m_realStatus;
		}
		
		public void fromXML(Element e)
		{
			String temp = null;
			m_realIp = e.getAttribute("ip");
			// Falls back to the load-balanced port's own number when no port is given.
			m_realPort = Util.parseInt(e.getAttribute("port"), m_port);
			
			temp = Util.getChildNodeValue(e, "weight");

			m_weight = Util.parseInt(temp, DEFAULT_WEIGHT);

			if(m_logger.isEnabled())
			{
				m_logger.debug("Port: " + m_port + " mapped to real server: " + m_realIp + ":" + m_realPort + " @wt=" + m_weight);
			}
		}
		
		public void toXML(RxXML buf)
		{
			buf.addElementWithAttrs("realServer");
			buf.addAttribute("ip", m_realIp);
			buf.addAttribute("port", m_realPort);
			buf.endAttributes();
			
			buf.addElement("weight", m_weight);
			
			buf.endElement("realServer");
		}
		
		private String m_realIp;
		private int m_realPort;
		private int m_weight;
		protected boolean m_realStatus = true;
		private InetAddress m_realAddr;
	}


	/**
	 * Class that represents the minimum and maximum pool requirements 
	 *
	 */
	public class CdProcessor
	{
		public void fromXML(Element e)
		{
			m_min = Util.parseInt(e.getAttribute("min"), DEFAULT_THREAD_MIN);
			m_max = Util.parseInt(e.getAttribute("max"), DEFAULT_THREAD_MAX);
			m_queue = Util.parseInt(e.getAttribute("qsize"), DEFAULT_POOL_QUEUE);
			// keepAlive is in milliseconds.
			m_keepAlive = Util.parseInt(e.getAttribute("keepAlive"), DEFAULT_THREAD_KEEPALIVE);
			
			if(m_logger.isEnabled())
			{
				m_logger.debug("CdProcessor: for port: " + m_port + " has pool min: " + m_min + ":" + m_max + ":" + m_queue + ":" + m_keepAlive);
			}
		}
		
		public void toXML(RxXML buf)
		{			
			buf.addElementWithAttrs("pool");
			buf.addAttribute("min", m_min);
			buf.addAttribute("max", m_max);
			buf.addAttribute("qsize", m_queue);
			buf.addAttribute("keepAlive", m_keepAlive);
			buf.endAttributes();
			
			buf.endElement("pool");
		}
		
		public ExecutorService createProcessorPool()
		{
			// min threads are started first, then up to qsize tasks wait, then the pool grows to max
			ExecutorService pool = new ThreadPoolExecutor(m_min ,
									m_max ,
									m_keepAlive, TimeUnit.MILLISECONDS, 
									new LinkedBlockingQueue(m_queue));
			return pool;
		}
				
		CdProcessor()
		{
			m_min = DEFAULT_THREAD_MIN;
			m_max = DEFAULT_THREAD_MAX;
			m_queue = DEFAULT_POOL_QUEUE;
			m_keepAlive = DEFAULT_THREAD_KEEPALIVE;
		}
		
		private int m_min;
		private int m_max;
		private int m_queue;
		private int m_keepAlive;
	}
	
	/**
	 * Class that has the socket options for instantiating a socket and applying
	 * socket options for both internal and external side.
	 *
	 */
	public class CdSocket
	{
		CdSocket(String type)
		{
			m_type = type;
			// Defaults are Nagle enabled and TCP keepalive on.
			m_tcpNoDelay = Util.parseBoolean(DEFAULT_TCP_NODELAY, DEFAULT_TCP_NODELAY);
			m_keepAlive = Util.parseBoolean(DEFAULT_TCP_KEEPALIVE, DEFAULT_TCP_KEEPALIVE);
			m_soTimeout = DEFAULT_SOCK_TIMEOUT;
			m_receiveBufferSize = DEFAULT_SOCK_RECVBUF;
			m_sendBufferSize = DEFAULT_SOCK_SENDBUF;
		}
		
		public void apply(Socket sock) throws IOException
		{
			// nothing to apply without a socket
			if(sock == null)
				return;
			
			sock.setTcpNoDelay(m_tcpNoDelay);
			sock.setKeepAlive(m_keepAlive);

			// apply the timeout unless negative; zero means no timeout
			if(m_soTimeout >= 0)
			{
				sock.setSoTimeout(m_soTimeout);
			}
			
			// Zero or less leaves the system default buffer size.
			if(m_receiveBufferSize > 0)
			{
				sock.setReceiveBufferSize(m_receiveBufferSize);
			}
			
			if(m_sendBufferSize > 0)
			{
				sock.setSendBufferSize(m_sendBufferSize);
			}
		}
		
		public void fromXML(Element e)
		{
			m_tcpNoDelay = Util.parseBoolean(e.getAttribute("noDelay"), DEFAULT_TCP_NODELAY);
			m_keepAlive = Util.parseBoolean(e.getAttribute("keepAlive"), DEFAULT_TCP_KEEPALIVE);
			m_soTimeout = Util.parseInt(e.getAttribute("timeout"), DEFAULT_SOCK_TIMEOUT);
			m_receiveBufferSize = Util.parseInt(e.getAttribute("recvBuf"), DEFAULT_SOCK_RECVBUF);
			m_sendBufferSize = Util.parseInt(e.getAttribute("sendBuf"), DEFAULT_SOCK_SENDBUF);
			// The type read here replaces the one given at construction.
			m_type = e.getAttribute("type");
		}
		
		public void toXML(RxXML buf)
		{
			buf.addElementWithAttrs("socketOpt");
			buf.addAttribute("type", m_type);
			buf.addAttribute("noDelay", m_tcpNoDelay);
			buf.addAttribute("keepAlive", m_keepAlive);
			buf.addAttribute("timeout", m_soTimeout);
			buf.addAttribute("recvBuf", m_receiveBufferSize);
			buf.addAttribute("sendBuf", m_sendBufferSize);
			buf.endAttributes();
			
			buf.endElement("socketOpt");
		}		
		
		private boolean m_tcpNoDelay;
		private boolean m_keepAlive;
		private int m_soTimeout;
		private int m_receiveBufferSize;
		private int m_sendBufferSize;
		private String m_type;
	}
	
	private long m_stickyTime = 0;      // sticky timer
	private long m_pingTime;
	private CdSocket m_inSocket;
	private CdSocket m_outSocket;
	
	private ArrayList m_realServers;    // list of real servers
	private ExecutorService m_pool;
	private CdProcessor m_processor;               // pool spec
	private String m_port;   // port number
	private String m_protocolName;
	private CdProtocol m_protocol;
	private CdPortServerT m_serverT;  // server
	private CdRealServerMonitorT m_monitorT;
	private int m_liveCnt = 0;       // count of current connections - non zero
									// indicates that port is in draining mode
	private Hashtable m_clientCache;  // client hashtable for sticky sessions
	private CdCacheMgrT m_cacheMgrT;  // thread to go thru hashtable and cleanup
	private int m_nextIndex;			// the server to use next
	private int m_wtUsed;				// the weight used if more than 1
	private static Logger m_logger;
	
}
