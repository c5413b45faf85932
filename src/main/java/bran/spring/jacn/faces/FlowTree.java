package bran.spring.jacn.faces;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FlowTree holds all flows that are alive, keyed by their flow path.
 *
 */
public class FlowTree implements Serializable {

	private static final Log log = LogFactory.getLog(FlowTree.class);

	private static final long serialVersionUID = 6384147535384804420L;

	/** flows in this tree as a map from flow path to flow */
	Map pathFlowMap = new HashMap();

	/**
	 * The new path is the current context path plus "/" and the flow id, e.g. "/a" and id "b" give
	 * "/a/b"; with no context path it becomes "/b". The pushed flow then becomes the current
	 * context.
	 */
	public synchronized void pushFlow(Flow f) {
		log.debug("flow pushed on stack: " + f.getFlowid());
		FlowManager fm = FlowManager.getCurrentInstance();
		String flowPath = fm.getContextFlowPath();
		flowPath = (flowPath == null) ? "" : flowPath;
		String newFlowPath = flowPath + "/" + f.getFlowid();
		pathFlowMap.put(newFlowPath, f);
		fm.setContextFlowId(newFlowPath);

		if (log.isDebugEnabled()) {
			log.debug("flows on stack after push");
			Iterator iter = pathFlowMap.keySet().iterator();
			while (iter.hasNext()) {
				String p = (String) iter.next();
				log.debug(p);
			}
		}
	}

	/**
	 * Removes the flow at the current context path and moves the context to its parent path.
	 * Returns null and changes nothing when there is no current path.
	 */
	public synchronized Flow popFlow() {
		String fpath;
		FlowManager fm = FlowManager.getCurrentInstance();
		fpath = fm.getContextFlowPath();
		if (fpath != null && fpath.length() > 0) {
			Flow flow = (Flow) pathFlowMap.get(fpath);
			pathFlowMap.remove(fpath);
			// The map entry may be missing, so flow can be null here and this line would then
			// throw a NullPointerException.
			log.debug("flow popped off stack: " + flow.getFlowid());

			fpath = getParentPath(fpath);
			fm.setContextFlowId(fpath);

			return flow;
		} else {
			log.debug("could not get flow id from request map");
			return null;
		}
	}

	/**
	 * Get path of the parent flow. This does not check if a flow exists
	 * for the given path.
	 *
	 * @param fpath path of the child flow
	 * @return path of the parent flow, or empty string ("") if fpath is an invalid
	 * path or null.
	 */
	public static String getParentPath(String fpath) {
		// With no "/" the result is "", which callers treat as "no flow". For example "/a/b" gives
		// "/a", and "/a" gives "".
		String pp = "";
		if (fpath != null) {
			int sepp = fpath.lastIndexOf("/");
			if (sepp >= 0) {
				pp = fpath.substring(0, sepp);
			}
		}
		return pp;
	}

	/**
	 * Unlike popFlow, this neither checks the path nor synchronizes, so a null or unknown path
	 * just yields null.
	 */
	public Flow peekFlow() {
		FlowManager fm = FlowManager.getCurrentInstance();
		String fid = fm.getContextFlowPath();
		return (Flow) pathFlowMap.get(fid);
	}

	public Flow getFlow(String flowPath) {
		return (Flow) pathFlowMap.get(flowPath);
	}

	/**
	 * Check the bean in current flow and all parent flows,
	 * return first non-null bean with the name.
	 *
	 * @param name bean name
	 * @return first non-null bean found in current flow or parent flows.
	 */
	public Object getBeanRecursive(String name) {
		FlowManager fm = FlowManager.getCurrentInstance();
		String fid = fm.getContextFlowPath();
		return getBeanRecursive2(name, fid);
	}

	/**
	 * Check the bean in current flow and all parent flows, recursively.
	 *
	 * @param name name of the bean
	 * @param fid id of current flow
	 * @return first non-null bean found in current flow or parent flows.
	 */
	public Object getBeanRecursive2(String name, String fid) {
		// Walks up the path one level per call until a flow returns the bean or the path becomes
		// empty. Every path on the way up must map to a live flow, otherwise this throws.
		Object bean;
		if (fid != null && fid.length() != 0) {
			Flow flow = (Flow) pathFlowMap.get(fid);
			bean = null;
			if (flow == null) {
				String s = "now flow is associated with the flow id: " + fid;
				log.error(s);
				throw new RuntimeException(s);
			} else {
				bean = flow.getBean(name);
				if (bean == null) {
					fid = getParentPath(fid);
					return getBeanRecursive2(name, fid);
				} else {
					return bean;
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * Pop flows from tree up to a flow found by comparing the flow controller.
	 * After the matching flow is found, the flows between it and the current
	 * flow are popped.
	 *
	 * @param flowCon flow controller object to find the flow object
	 * @return flow object that matched the flow controller, NULL if no match flow
	 * 		   found.
	 */
	public synchronized Flow popFlowUpto(FlowController flowCon) {
		/*
		 * find the flow object that match the flow controller.
		 * it is possible more than one flow in the tree matches
		 * the flow controller---e.g. multiple instances of the
		 * same sub-flow exist. In this case, the first one found is used.
		 */
		Iterator iter;
		Flow targetFlow;
		String p, uptoPath;
		uptoPath = null;
		targetFlow = null;
		// Iterates a HashMap, so when several flows share a controller, "first found" is whichever
		// the hash order yields, not the shallowest one.
		iter = pathFlowMap.keySet().iterator();
		while (iter.hasNext()) {
			p = (String) iter.next();
			Flow f = (Flow) pathFlowMap.get(p);
			FlowController curFlowController = f.getFlowController();
			if (curFlowController == flowCon) {
				uptoPath = p;
				targetFlow = f;
				break;
			} else {
				// Also matches a controller whose class name begins with the target's and whose
				// hash code is equal, for example a subclass or proxy of the same controller.
				if (curFlowController.getClass().getName().startsWith(flowCon.getClass().getName())) {
					if (curFlowController.hashCode() == flowCon.hashCode()) {
						uptoPath = p;
						targetFlow = f;
						break;
					}
				}
			}
		}

		/*
		 * remove flows from tree if they are under the flow
		 * that was matched by the flow controller, the current
		 * flow also includes them, and they do not have multiple
		 * child flows.
		 */
		if (uptoPath != null) {
			FlowManager fm = FlowManager.getCurrentInstance();
			String currentFlowPath = fm.getContextFlowPath();
			if (currentFlowPath != null) {
				List tobePoppedCandidates = new ArrayList();
				Iterator iter1 = pathFlowMap.keySet().iterator();
				while (iter1.hasNext()) {
					p = (String) iter1.next();
					// These are plain string prefix tests, so "/a/b" also counts as under "/a/bc"
					// paths and the reverse; they do not check at "/" boundaries.
					if (p.startsWith(uptoPath)) {
						if (currentFlowPath.startsWith(p)) {
							tobePoppedCandidates.add(p);
						}
					}
				}
				Iterator iter2 = tobePoppedCandidates.iterator();
				while (iter2.hasNext()) {
					String candidatePath = (String) iter2.next();
					// A candidate with more than one descendant is kept so that sibling sub-flows
					// stay reachable.
					if (!hasMultipleChildrenFlows(candidatePath)) {
						pathFlowMap.remove(candidatePath);
						log.debug("flow popped off stack: " + candidatePath);
					}
				}
				/*
				 * get parent of the flow that was popped off.
				 */
				String ppath = getParentPath(uptoPath);
				fm.setContextFlowId(ppath);
				log.debug("set current flow path to: " + ppath);
			}
		} else {
			log.error("could not find a flow to match the flowcontroller: " + flowCon.getClass().getName());
		}

		return targetFlow;
	}

	/**
	 * Counts every path that extends this one by prefix, at any depth and not only direct
	 * children. So "/a" with "/a/b" and "/a/b/c" counts as two.
	 */
	boolean hasMultipleChildrenFlows(String path) {
		Iterator it;
		String pa;
		int kids;
		kids = 0;
		it = pathFlowMap.keySet().iterator();
		while (it.hasNext()) {
			pa = (String) it.next();
			if (pa.startsWith(path) && pa.length() > path.length()) {
				kids++;
			}
		}

		return kids > 1;
	}
}
