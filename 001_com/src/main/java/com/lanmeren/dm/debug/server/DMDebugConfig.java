/*
 * Builds the debug variant of the plugin configuration. loadPlugin loads queues, readers,
 * transformers, CDC transformers, data quality checks and writers in that order, and rethrows any
 * failure as a new Exception. Every queue is created as a DMDebugQueue and stored by id in the
 * shared queue map, which the reader and writer loaders then search for each plugin's queue.
 * Readers that are PluginExecutorSQL go into the SQL executor map instead of the reader map. While
 * useDummyWriter is true, each writer's configured class is replaced by the dummy writer class,
 * and getPluginColumnMetaOutput lets a debug queue find the columns of the plugin that feeds it.
 */
package com.lanmeren.dm.debug.server;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMProperty;
import com.lanmeren.dm.core.DMReader;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMWriter;
import com.lanmeren.dm.dataqueue.DMQueue;
import com.lanmeren.dm.plugin.PluginExecutorSQL;
import com.lanmeren.dm.util.DMConfig;
import com.lanmeren.dm.util.DMPluginUtil;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;
import com.lanmeren.util.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DMDebugConfig extends DMConfig {
	private static final Logger log = LoggerFactory.getLogger(DMDebugConfig.class);
	/**
	 * Defaults to true and is read only inside loadWriters, so a change must be made before
	 * loadPlugin runs to have any effect.
	 */
	private boolean useDummyWriter = true;

	public boolean isUseDummyWriter() {
		return useDummyWriter;
	}

	public void setUseDummyWriter(boolean useDummyWriter) {
		this.useDummyWriter = useDummyWriter;
	}

	/**
	 * The order is required: loadQueues must fill the queue map before loadReaders and loadWriters
	 * resolve their queue ids against it. A failure in one step stops every later step.
	 */
	@Override
	public void loadPlugin() throws Exception {
		log.info(Messages.getString("DMConfig.Init.LoadPlugin"));
		try {
			// Wrapping with e.getMessage() keeps the original text and adds the original exception
			// as the cause.
			loadQueues();
		} catch (Exception e) {
			throw new Exception(e.getMessage(), e);
		}
		try {
			loadReaders();
		} catch (Exception e) {
			throw new Exception(e.getMessage(), e);
		}
		try {
			loadTransformers();
		} catch (Exception e) {
			throw new Exception(e.getMessage(), e);
		}
		try {
			loadCDCTransformers();
		} catch (Exception e) {
			throw new Exception(e.getMessage(), e);
		}
		try {
			loadDataQuality();
		} catch (Exception e) {
			throw new Exception(e.getMessage(), e);
		}
		try {
			loadWriters();
		} catch (Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	private void loadQueues() throws Exception {
		// This is the map held by the superclass and it is filled in place, so later getQueues
		// calls in the loaders and in the controller see these entries.
		HashMap<String, DMQueue> queues = super.getQueues();
		try {
			// Queue definitions are read from wrapperElement, while readers and writers are read
			// from dmElement.
			List<Element> queueEleList = wrapperElement.getChildren("dataqueue");
			if (queueEleList == null || queueEleList.size() == 0) {
				return;
			}

			for (int i = 0; i < queueEleList.size(); i++) {
				Element element = queueEleList.get(i);
				Map<String, Boolean> attributes = new HashMap<String, Boolean>();
				attributes.put("id", true);
				attributes.put("class", true);
				// If the XmlUtil check against the id/class map fails for any queue element,
				// loading stops with the illegal-attribute message.
				if (!XmlUtil.isLegalAttribute(element, attributes)) {
					throw new Exception(Messages.getString("DMConfig.LoadQueue.IllegalAttribute"));
				}
				// JDOM returns null for a missing attribute, so a missing id or class makes trim
				// throw, and the catch at the end of this method wraps that error.
				String idValue = element.getAttributeValue("id").trim();
				String classValue = element.getAttributeValue("class").trim();
				try {
					String s = "Loading data queue class '" + classValue + "' for '" + idValue + "'";
					log.info(s);
				} catch (Exception e) {
					String s = "Loading data queue class '" + classValue + "' error";
					throw new Exception(s, e);
				}
				DMQueue queue = null;
				// The size attribute is optional. A blank or absent size uses the one-argument
				// constructor (64 slots), size="16" gives a 16-slot buffer, and a non-numeric size
				// throws NumberFormatException, which is wrapped below.
				String sizeValue = element.getAttributeValue("size");
				if (StringUtil.isBlank(sizeValue)) {
					// The class attribute is only logged; every queue built here is a DMDebugQueue
					// whatever class is configured.
					queue = new DMDebugQueue(idValue, this);
				} else {
					queue = new DMDebugQueue(idValue, Integer.parseInt(sizeValue.trim()), this);
				}
				// A repeated id replaces the queue stored earlier under that id.
				queues.put(idValue, queue);
			}
		} catch (Exception e) {
			throw new Exception(Messages.getString("DMConfig.LoadQueue.Error"), e);
		}
	}

	/**
	 * Looks the name up as a reader, then a writer, then a transformer, then a joiner. Readers and
	 * writers return getColumnMeta directly. If a name is both a transformer and a joiner, the
	 * joiner's property wins because it overwrites prop. An unknown name returns null.
	 */
	public ArrayList<DMMetaColumn> getPluginColumnMetaOutput(String name) {
		DMReader reader = getReaders().get(name);
		if (reader != null)
			return reader.getProperty().getColumnMeta();

		DMWriter writer = getWriters().get(name);
		if (writer != null)
			return writer.getProperty().getColumnMeta();

		DMProperty prop = null;

		DMTransformer transformer = getTransformers().get(name);
		if (transformer != null)
			prop = transformer.getProperty();

		DMTransformer joiner = getJoiners().get(name);
		if (joiner != null)
			prop = joiner.getProperty();

		if (prop == null)
			return null;

		// Output columns fall back to input columns. A transformer with a null or empty output
		// list returns its input list, and one with three output columns returns those three.
		if (prop.getColumnMetaOutput() == null || prop.getColumnMetaOutput().size() == 0)
			return prop.getColumnMeta();

		return prop.getColumnMetaOutput();
	}

	protected void loadReaders() throws Exception {
		try {
			// Each reader element gives only an id; the plugin definition (class, jar, queue)
			// comes from pluginEleMap under the same id.
			List<Element> readerEleList = dmElement.getChildren("reader");
			if (readerEleList == null || readerEleList.size() == 0) {
				return;
			}

			for (int i = 0; i < readerEleList.size(); i++) {
				Element readerElement = readerEleList.get(i);
				Map<String, Boolean> attributes = new HashMap<String, Boolean>();
				attributes.put("id", true);
				if (!XmlUtil.isLegalAttribute(readerElement, attributes)) {
					throw new Exception(Messages.getString("DMConfig.LoadReaderPlugin.IllegalAttribute"));
				}
				String readerID = readerElement.getAttributeValue("id").trim();
				Element readerPluginEle = pluginEleMap.get(readerID);
				if (readerPluginEle == null) {
					throw new Exception(
							Messages.getString("DMConfig.LoadReaderPlugin.NoPluginElement", new Object[] { readerID }));
				}
				attributes = new HashMap<String, Boolean>();
				attributes.put("class", true);
				attributes.put("jar", true);
				if (!XmlUtil.isLegalAttribute(readerPluginEle, attributes)) {
					throw new Exception(Messages.getString("DMConfig.LoadReaderPlugin.IllegalAttributePlugin"));
				}
				String classValue = readerPluginEle.getAttributeValue("class").trim();
				Class<?> readerClass = null;
				try {
					String msg = "Loading reader plugin class '" + classValue + "' for '" + readerID + "'";
					log.info(msg);
					// Class resolution goes through DMPluginUtil with the plugin element and
					// this.licenses, and any failure there is rethrown with the class name in the
					// message.
					readerClass = DMPluginUtil.getPluginClass(classValue, readerPluginEle, this.licenses);
				} catch (Exception e) {
					String msg = "Loading reader plugin class '" + classValue + "' error: ";
					throw new Exception(msg + e.getMessage(), e);
				}
				// newInstance needs an accessible no-argument constructor on the plugin class.
				DMReader reader = (DMReader) readerClass.newInstance();
				Element queueEle = readerPluginEle.getChild("queue");
				if (queueEle != null) {
					// An illegal queue element is tolerated only for the PluginExecutorSQL class
					// name; that reader is then left without a data queue.
					if (!XmlUtil.isLegalElement(queueEle)) {
						if (!classValue.equals("com.lanmeren.dm.plugin.PluginExecutorSQL")) {
							throw new Exception(Messages.getString("DMConfig.LoadReaderPlugin.IllegalQueue"));
						}
					} else {
						String queueID = queueEle.getTextTrim();
						// The queue must have been created by loadQueues; an unknown id aborts
						// with the not-existing-queue message.
						DMQueue q = super.getQueues().get(queueID);
						if (q == null) {
							throw new Exception(Messages.getString("DMConfig.LoadReaderPlugin.NotExistingQueue",
									new Object[] { queueID, readerID }));
						}

						reader.setDataQueue(q);
					}
				}
				DMProperty prop = getReaderProperty(reader, readerElement, readerPluginEle);
				// Any configured fetch size is overwritten with "100" (for example 5000 becomes
				// 100). When the property is absent it stays absent.
				String SQL_FETCH_SIZE = prop.getProperty("SQL_FETCH_SIZE");
				if (SQL_FETCH_SIZE != null) {
					prop.setProperty("SQL_FETCH_SIZE", "100");
				}
				reader.setProperty(prop);
				// loadDataFile runs after setProperty, so the reader already carries its
				// properties when it is called.
				loadDataFile(reader, readerElement);
				// The split depends on the runtime type of the instance, not on the class string
				// checked above.
				if (reader instanceof PluginExecutorSQL) {
					getSQLExecutors().put(readerID, reader);
				} else
					getReaders().put(readerID, reader);
			}
		} catch (Exception e) {
			// Every reader failure, including the inner ones above, ends up wrapped once more with
			// the reader-error message and the inner message.
			throw new Exception(Messages.getString("DMConfig.LoadReaderPlugin.Error", new Object[] { e.getMessage() }),
					e);
		}
	}

	protected void loadWriters() throws Exception {
		try {
			List<Element> writerEleList = dmElement.getChildren("writer");
			if (writerEleList == null || writerEleList.size() == 0) {
				return;
			}

			for (int i = 0; i < writerEleList.size(); i++) {
				Element writerElement = writerEleList.get(i);
				HashMap<String, Boolean> attributes = new HashMap<String, Boolean>();
				attributes.put("id", true);
				if (!XmlUtil.isLegalAttribute(writerElement, attributes)) {
					throw new Exception(Messages.getString("DMConfig.LoadWriterPlugin.IllegalAttribute"));
				}
				String writerID = writerElement.getAttributeValue("id").trim();
				Element writerPluginEle = pluginEleMap.get(writerID);
				if (writerPluginEle == null) {
					throw new Exception(
							Messages.getString("DMConfig.LoadWriterPlugin.NoPluginElement", new Object[] { writerID }));
				}

				// Unlike reader plugins, writer plugin elements are checked against a class-only
				// map, with no jar entry.
				attributes = new HashMap<String, Boolean>();
				attributes.put("class", true);
				if (!XmlUtil.isLegalAttribute(writerPluginEle, attributes)) {
					throw new Exception(Messages.getString("DMConfig.LoadWriterPlugin.IllegalAttributePlugin"));
				}
				String classValue = writerPluginEle.getAttributeValue("class").trim();
				Class<?> writerClass = null;
				try {
					// In debug mode the configured writer is replaced by a dummy one
					if (useDummyWriter) {
						// Only the class name changes; the queue, properties and data file still
						// come from the configured writer's elements, and getPluginClass still
						// receives writerPluginEle.
						classValue = "com.lanmeren.dm.writer.DMDummyWriter";
					}
					String msg = "Loading writer plugin class '" + classValue + "' for '" + writerID + "'";
					log.info(msg);
					writerClass = DMPluginUtil.getPluginClass(classValue, writerPluginEle, this.licenses);
				} catch (Exception e) {
					// The logged name is the replaced class when the dummy writer is in use.
					String msg = "Loading writer plugin class '" + classValue + "' error";
					throw new Exception(msg, e);
				}
				DMWriter writer = (DMWriter) writerClass.newInstance();
				Element queueEle = writerPluginEle.getChild("queue");
				if (queueEle != null) {
					// Writers have no PluginExecutorSQL exception: any illegal queue element
					// aborts loading.
					if (!XmlUtil.isLegalElement(queueEle)) {
						throw new Exception(Messages.getString("DMConfig.LoadWriterPlugin.IllegalQueue"));
					}

					String queueID = queueEle.getTextTrim();
					DMQueue q = super.getQueues().get(queueID);
					if (q == null) {
						throw new Exception(Messages.getString("DMConfig.LoadWriterPlugin.NotExistingQueue",
								new Object[] { queueID, writerID }));
					}

					writer.setDataQueue(q);
				}

				DMProperty prop = getWriterProperty(writer, writerElement, writerPluginEle);
				writer.setProperty(prop);
				loadDataFile(writer, writerElement);
				// A repeated writer id replaces the earlier writer.
				getWriters().put(writerID, writer);
			}
		} catch (Exception e) {
			throw new Exception(Messages.getString("DMConfig.LoadWriterPlugin.Error", new Object[] { e.getMessage() }),
					e);
		}
	}

}
