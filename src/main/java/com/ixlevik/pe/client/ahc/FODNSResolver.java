/*
 * Resolves host names for Apache HttpClient and fails over across the addresses found. Cached
 * addresses live in two lists: the full list in serverAddr and a working list in activeServerAddr.
 * resolve returns the first working address, and removeAddr drops a failed one, so the next
 * resolve yields the address after it. Once the working list is empty, the next lookup resolves
 * the names again.
 */
package com.ixlevik.pe.client.ahc;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.DnsResolver;

public class FODNSResolver implements DnsResolver {
	private Log logger = LogFactory.getLog(getClass());
	protected Map<String, List<String>> myDns = null;
    Map<String, List<InetAddress>> activeServerAddr = new ConcurrentHashMap<String, List<InetAddress>>();
    Map<String, List<InetAddress>> serverAddr = new ConcurrentHashMap<String, List<InetAddress>>();

    public FODNSResolver() {
	}

	public FODNSResolver(Map<String, List<String>> myDns) {
		super();
		this.myDns = myDns;
	}

	/**
	 * Resolves all addresses of the host, using the configured name mapping when present,
	 * and caches the result.
	 */
	public InetAddress[] resolveAll(final String hostname, boolean active) throws UnknownHostException {
        // A refresh with active false fills only serverAddr, and serverAddr always gets its own
        // copy, so removals from the working list never reach it.
        Map<String, List<InetAddress>> map = active ? activeServerAddr : serverAddr; 
		List<InetAddress> addrSet = map.get(hostname);
		if (addrSet == null || addrSet.isEmpty()) {
            // A name absent from myDns is looked up as itself; a mapped name is replaced by its
            // list, and the results are joined in list order.
            List<String> names = myDns == null || !myDns.containsKey(hostname) 
            		? Arrays.asList(hostname)
            		: myDns.get(hostname);
			List<InetAddress> newSet = new ArrayList<>();
			for (String name : names) {
				InetAddress[] addrs = InetAddress.getAllByName(name);
				if (logger.isInfoEnabled()) {
					logger.info("Refresh IP list: " + Arrays.asList(addrs));
				}
				if (addrs != null) {
					for (InetAddress ia : addrs) {
						newSet.add(ia);
					}
				}
			} 
			
			if (!newSet.isEmpty()) {
				if (active) {
					activeServerAddr.put(hostname, newSet);
				}
				serverAddr.put(hostname, new ArrayList<InetAddress>(newSet));
				addrSet = newSet;
			} 
		}
		// Null comes back only when nothing was cached and no address was found, such as for a
		// name mapped to an empty list.
		return addrSet == null ? null : addrSet.toArray(new InetAddress[0]);
	}
	
	/**
	 * Resolves the hostName into IP address.
	 * Can be overriden to use the other DNS resolution logic
	 */
    @Override
    public InetAddress[] resolve(String hostname) throws UnknownHostException {
    	InetAddress[] addrSet = resolveAll(hostname, true);
    	if (addrSet != null && addrSet.length > 0) {
    		 InetAddress addr = addrSet[0];
        	if (logger.isDebugEnabled()) {
                 logger.debug("Resolving " + hostname + " to " + addr.getHostAddress());
        	}
        	 return new InetAddress[] {addr};
    	}
    	return null;
    	
   }

    /**
     * @param hostname
     * @param inetSocketAddress
     * @return True if actually removed
     */
	public boolean removeAddr(String hostname, InetSocketAddress inetSocketAddress) {
		List<InetAddress> addrSet = activeServerAddr.get(hostname);
		if (addrSet == null || addrSet.isEmpty()) {
			logger.debug("AddrList is null/empty for " + hostname);
			return false;
		}
		InetAddress addr = null;
		if (inetSocketAddress != null) {
			Iterator<InetAddress> iterator = addrSet.iterator();
			while (iterator.hasNext()) {
				addr = iterator.next();
				if (addr.equals(inetSocketAddress.getAddress())) {
					iterator.remove();
					return true;
				}
			}
		}
		// This runs only for a null socket address, because the loop always leaves addr set. For
		// the list [A, B], A is dropped and false is returned, so the next resolve gives B.
		if (addr == null) {
			addr = addrSet.remove(0);
			logger.warn("Removed " + addr + ". Addr was null before");
		}
		return false;
	}

}
