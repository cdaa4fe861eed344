package mirevel.engine.tags.container;

import mirevel.engine.tags.action.Para;

/*
 * <connector>
 *		<para key="ip" value="203.0.113.10"/>
 *		<para key="port" value="8081"/>
 * </connector>
 */
public class ConnectorDeclare {

	/**
	 * Parameters are accepted and discarded.
	 */
	public void addPara(Para para) {
	}

}
