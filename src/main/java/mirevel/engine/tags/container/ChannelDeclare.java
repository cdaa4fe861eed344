/*
 * Collects a channel's configuration: name, description, log level, thread counts, listener and
 * connector declarations, call connectors and processes. The declaration lists are created on
 * first add, so their getters return null until then. A process without a name becomes the
 * default, and named ones go into a map by name. test runs the default process against an
 * in-memory request and returns the response bytes.
 */
package mirevel.engine.tags.container;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import mirevel.engine.context.BS;

/*
 * <channel
 *	name="" 
 *	desc=""
 *	min_threads="16"
 *	max_threads="16"
 *	log_level="ERROR"
 *	>
 * 	<listener></listener>
 *	<call connector="" />
 * 	<process></process>
 * </channel>
 */
public class ChannelDeclare {
	private String name;
	private String desc;
	private String log_level;
	private int minThreads;// min_threads="16"
	private int maxThreads;// max_threads="16"
	
	/**
	 * Null until the first addListenerDeclare; the same holds for connectorDecls and
	 * callConnectors.
	 */
	private List<ListenerConnectorDeclare> listenerDecls;
	private List<ListenerConnectorDeclare> connectorDecls;
	private List<CallConnector> callConnectors;
	private Runnable process;

	public Map<String, Runnable> getProcesses() {
		return processes;
	}

	/**
	 * Named processes keyed by name; a later process with the same name replaces the earlier one.
	 */
	private final Map<String, Runnable> processes = Maps.newHashMap();

	public void addListenerDeclare(ListenerConnectorDeclare listener) {
		if (listenerDecls == null) {
			listenerDecls = Lists.newArrayList();
		}
		listenerDecls.add(listener);
	}

	public void addConnectorDeclare(ListenerConnectorDeclare connector) {
		if (connectorDecls == null) {
			connectorDecls = Lists.newArrayList();
		}
		connectorDecls.add(connector);

	}

	/**
	 * 无名称的process作为默认处理，有名称的按名称登记
	 * 
	 * @param process
	 */
	public void setProcess(mirevel.engine.tags.action.Process process) {
		// A second unnamed process replaces the first as the default.
		if (process.getName() == null) {
			this.process = process;
		} else {
			processes.put(process.getName(), process);
		}
	}

	/**
	 * Hands the default process to BS.withInputOutput with an input stream over body and an
	 * in-memory output, then returns whatever bytes that output collected.
	 */
	public byte[] test(byte[] body) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		BS.withInputOutput(new ByteArrayInputStream(body), output, process);
		return output.toByteArray();
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLog_level(String log_level) {
		this.log_level = log_level;
	}

	public void setMinThreads(int minThreads) {
		this.minThreads = minThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public void addCallConnector(CallConnector connector) {
		if (callConnectors == null) {
			callConnectors = Lists.newArrayList();
		}
		callConnectors.add(connector);
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * @return the listenerDecls
	 */
	public List<ListenerConnectorDeclare> getListenerDecls() {
		return listenerDecls;
	}

	/**
	 * @return the connectorDecls
	 */
	public List<ListenerConnectorDeclare> getConnectorDecls() {
		return connectorDecls;
	}

	/**
	 * @return the callConnectors
	 */
	public List<CallConnector> getCallConnectors() {
		return callConnectors;
	}

	/**
	 * @return the process
	 */
	public Runnable getProcess() {
		return process;
	}

	/**
	 * @return the log_level
	 */
	public String getLog_level() {
		return log_level;
	}

	/**
	 * @return the minThreads
	 */
	public int getMinThreads() {
		return minThreads;
	}

	/**
	 * @return the maxThreads
	 */
	public int getMaxThreads() {
		return maxThreads;
	}

}
