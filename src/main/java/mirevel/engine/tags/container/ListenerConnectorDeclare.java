package mirevel.engine.tags.container;

import com.google.common.collect.Lists;

import java.util.List;

/*
 * 拦截器或监听器配置
 * <listener name="">
 * <interceptor>
 *		<para key="enabled" value="true"/>
 *	</interceptor>
 * <process></process>
 * </listener>
 */
public class ListenerConnectorDeclare extends ObjectDeclare {
	private String name;
	/**
	 * Created on first add, so the getter returns null when no interceptor was declared.
	 */
	private List<ObjectDeclare> interceptors;
	private String process;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	public void addInterceptor(ObjectDeclare interceptor) {
		if (interceptors == null) {
			interceptors = Lists.newArrayList();
		}
		interceptors.add(interceptor);
	}

	/**
	 * @return the interceptors
	 */
	public List<ObjectDeclare> getInterceptors() {
		return interceptors;
	}

	/**
	 * @return the process
	 */
	public String getProcess() {
		return process;
	}

	/**
	 * @param process the process to set
	 */
	public void setProcess(String process) {
		this.process = process;
	}

}
