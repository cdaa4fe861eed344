/*
 * Describes a callable unit whose parameters are configured as pipe-separated name lists and whose
 * body is a Runnable. While loading, setName registers the instance with the current
 * IFunctionProvider and pushes it on the IFunction context stack, and loadAfter pops it again. A
 * call through run checks the caller's argument arrays and pushes itself. It then builds a fresh
 * input tree from the caller's Etf and runs the body with that tree as the current Etf. Finally it
 * copies the requested outputs from the body's dumped tree back into the caller's Etf.
 */
package mirevel.engine.tags.action;

import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import mirevel.context.Context;
import mirevel.engine.HasProperties;
import mirevel.engine.context.Etf;
import mirevel.engine.context.IFunction;
import mirevel.engine.context.Log;
import mirevel.engine.tags.container.IFunctionProvider;

public class Function extends HasProperties implements IFunction {
	private String name;
	private String input;
	private String output;
	private String inputGroup;
	private String outputGroup;
	/**
	 * Split forms of the four strings; run uses them only to check argument counts, while the
	 * names it reads and writes come from the arrays passed in.
	 */
	private String[] inputNames;
	private String[] inputGroupNames;
	private String[] outputNames;
	private String[] outputGroupNames;
	private Runnable process;

	public String getName() {
		return name;
	}

	/**
	 * Needs an IFunctionProvider already pushed in the Context; the IFunction push here stays
	 * until loadAfter pops it, so the two calls belong together.
	 */
	public void setName(String name) {
		this.name = name;
		Context.pushInstance(IFunction.class, this);
		Context.peekInstance(IFunctionProvider.class).addFunction(this);
	}

	public void setProcess(Runnable process) {
		this.process = process;
	}

	public void setInputGroup(String inputGroup) {
		this.inputGroup = inputGroup;
		this.inputGroupNames = inputGroup.split("\\|");
	}

	public void setOutputGroup(String outputGroup) {
		this.outputGroup = outputGroup;
		this.outputGroupNames = outputGroup.split("\\|");
	}

	/**
	 * String.split drops trailing empty pieces, so "A|B|" gives [A, B] of length 2, while an empty
	 * string gives one empty name; the other three setters behave the same.
	 */
	public void setInput(String input) {
		this.input = input;
		this.inputNames = input.split("\\|");
	}

	public void setOutput(String output) {
		this.output = output;
		this.outputNames = output.split("\\|");
	}

	/**
	 * The arguments are the names used at the call site; each must match the configured array in
	 * presence and length, but not in spelling.
	 */
	@Override
	public void run(String[] inputNames, String[] outputNames, String[] inputGroupNames, String[] outputGroupNames) {
		checkArrays(inputNames, this.inputNames);
		checkArrays(outputNames, this.outputNames);
		checkArrays(inputGroupNames, this.inputGroupNames);
		checkArrays(outputGroupNames, this.outputGroupNames);
		Context.pushInstance(IFunction.class, this);
		try {
			Stack<IFunction> stack = Context.getStack(IFunction.class);

			if (Log.isDebugEnabled()) {
				Log.debug("当前FUNCTION stack的深度为:" + stack.size());
			}

			// The size includes this call's own entry; once more than 50 entries are stacked the
			// call fails before touching the Etf, which bounds recursion between functions.
			if (stack.size() > 50) {
				Log.error("[Function]调用次数过多,强制退出!");
				throw new RuntimeException("[Function]调用次数过多,强制退出!");
			}

			Element etf = buildEtfTree(inputNames, inputGroupNames);

			if (Log.isDebugEnabled())
				Log.debug("Function 的ETF树结构为:" + etf.asXML());

			String response = null;

			try {
				// The pop sits in finally so a failing body still restores the caller's Etf; the
				// dump is taken before the pop, while the body's tree is still current.
				Etf.push(etf);
				process.run();
				response = Etf.dumpETF();
			} finally {
				Etf.pop();
			}

			// Runs after Etf.pop, so the copied outputs land in the caller's tree rather than the
			// body's.
			applyResponse(response, outputNames, outputGroupNames);
		} finally {
			// A failed call takes its entry off the stack too.
			Context.popInstance(IFunction.class);
		}
	}

	/**
	 * Compares only null-ness and length: configured A|B against actual [X, Y] passes, against [X]
	 * fails with the count message, and against null fails with the mismatch message.
	 */
	private void checkArrays(String[] s1, String[] s2) {
		if (s1 == null && s2 != null)
			throw new IllegalArgumentException("函数形参和实参配置不一致!");
		if (s1 != null && s2 == null)
			throw new IllegalArgumentException("函数形参和实参配置不一致!");
		if (s1 != null && s2 != null && s2.length != s1.length)
			throw new IllegalArgumentException("函数形参和实参配置个数不一致!");

	}

	private void applyResponse(String response, String[] outputNames, String[] outputGroupNames) {
		if (response == null && outputNames == null && outputGroupNames == null)
			return;

		Document doc = null;
		try {
			doc = DocumentHelper.parseText(response);
		} catch (DocumentException e) {
			e.printStackTrace();
		}

		Element root = doc.getRootElement();

		if (outputNames != null) {
			// Each output keeps its name from the body's tree, and a name the body never set is
			// skipped, leaving the caller's value as it was.
			for (String name : outputNames) {
				Element e = root.element(name);
				if (e != null)
					Etf.setChildValue(name, e.getText());
			}
		}

		if (outputGroupNames != null) {
			for (String groupName : outputGroupNames) {
				@SuppressWarnings("unchecked")
				List<Element> groups = root.elements(groupName);

				// Every element with the group's name is copied, so a group occurring three times
				// in the body's tree adds three nodes to the caller.
				for (Element group : groups) {
					copyNode(group);
				}
			}
		}
	}

	/**
	 * Adds a node of the same name to the current Etf, sets its text, then appends a deep copy of
	 * each child element, so nested structure survives.
	 */
	private void copyNode(Element source) {
		String nodeName = source.getName();
		String nodeValue = source.getText();
		Element node = Etf.addNode(nodeName);
		node.setText(nodeValue);

		@SuppressWarnings("unchecked")
		List<Element> list = source.elements();

		for (Element ele : list) {
			node.add(ele.createCopy());
		}
	}

	/**
	 * 制造ETF 树结构，包含INPUT参数和INPUTGROUP参数
	 * 
	 * @param inputNames
	 * @param inputGroupNames
	 * 
	 * @return 克隆的树结构
	 */
	private Element buildEtfTree(String[] inputNames, String[] inputGroupNames) {

		Document doc = null;

		// With no input lists at all, the body gets a copy of the caller's whole tree, parsed from
		// its dump text.
		if (inputNames == null && inputGroupNames == null) {
			if (Log.isDebugEnabled())
				Log.debug("使用当前交易ETF树结构做为传入参数执行FUNCTION [%s]", name);
			try {
				doc = DocumentHelper.parseText(Etf.dumpETF());
			} catch (DocumentException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}

		} else {
			// Otherwise a new ROOT document holds only the named inputs; each value is looked up
			// under its given name but stored upper-cased, so "acct" becomes element ACCT.
			doc = DocumentHelper.createDocument();
			doc.setXMLEncoding("GB2312");
			Element root = doc.addElement("ROOT");

			if (inputNames != null) {
				for (String name : inputNames) {
					if (name == null) {
						Log.warn("function:[%s] [INPUT]参数值为空!", this);
					} else {
						String value = Etf.getChildValue(name);
						Element element = root.addElement(name.toUpperCase());
						element.setText(value);
					}
				}
			}

			if (inputGroupNames != null) {
				for (String groupName : inputGroupNames) {

					if (groupName != null) {
						@SuppressWarnings("unchecked")
						List<Element> list = Etf.childs(groupName);
						for (Element e : list) {
							doc.getRootElement().add(e.createCopy());
						}
					} else {
						Log.warn("function: [%s] [INPUTGROUP]参数值为空!", this);
					}
				}
			}
		}

		return doc.getRootElement();
	}

	/**
	 * Ends the loading-time push made by setName; without it this function would stay on the
	 * IFunction stack that run measures.
	 */
	public void loadAfter() {
		Context.popInstance(IFunction.class);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Function [");
		if (inputNames != null)
			builder.append("in=").append(Arrays.toString(inputNames)).append(", ");
		if (inputGroupNames != null)
			builder.append("ingrp=").append(Arrays.toString(inputGroupNames)).append(", ");
		if (input != null)
			builder.append("input=").append(input).append(", ");
		if (inputGroup != null)
			builder.append("inputGroup=").append(inputGroup).append(", ");
		if (name != null)
			builder.append("name=").append(name).append(", ");
		if (outputNames != null)
			builder.append("out=").append(Arrays.toString(outputNames)).append(", ");
		if (outputGroupNames != null)
			builder.append("outgrp=").append(Arrays.toString(outputGroupNames)).append(", ");
		if (output != null)
			builder.append("output=").append(output).append(", ");
		if (outputGroup != null)
			builder.append("outputGroup=").append(outputGroup).append(", ");
		if (process != null)
			builder.append("process=").append(process);
		builder.append("]");
		return builder.toString();
	}

}
