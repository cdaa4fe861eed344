/*
 * Keeps channels by name in the order they were added and runs init, start and stop on each in
 * that order; a channel with a name already present replaces the old one in its place.
 */
package mirevel.engine.tpel;

import com.google.common.collect.Maps;

import java.util.Map;

import mirevel.app.IChannel;

/**
 * The channels of an app by name.
 */
public class TdChannelContainer {
	private final Map<String, IChannel> channels = Maps.newLinkedHashMap();

	public void addChannel(IChannel channel) {
		channels.put(channel.getName(), channel);
	}

	public IChannel getChannel(String name) {
		return channels.get(name);
	}

	public void init() throws Exception {
		// An exception from one channel's init ends the loop, so later channels are not
		// initialized.
		for (IChannel channel : channels.values()) {
			channel.init();
		}
	}

	public void start() {
		for (IChannel channel : channels.values()) {
			channel.start();
		}
	}

	public void stop() {
		for (IChannel channel : channels.values()) {
			channel.stop();
		}
	}
}
