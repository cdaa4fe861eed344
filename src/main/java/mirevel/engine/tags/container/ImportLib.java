package mirevel.engine.tags.container;

import com.google.common.collect.Lists;

import java.util.List;

/*
 * import配置-lib节点
 * <lib name="" >
 *	</lib>
 */
public class ImportLib {
	private String name;
	private List<String> libs = Lists.newArrayList();

	/**
	 * Files are kept in declaration order, and duplicates are kept.
	 */
	public void addLib(String file) {
		libs.add(file);
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

}
