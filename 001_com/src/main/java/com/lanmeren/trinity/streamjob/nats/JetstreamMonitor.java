/*
 * Manages NATS JetStream streams and durable push consumers for one process, and routes delivered
 * messages to a pluggable message processor. createorUpadeStream creates a stream or extends its
 * subjects. Consumers are created new, recreated from their ack floor, or rebuilt with new filter
 * subjects, and each live subscription is kept in consumerMap under its consumer name. The nested
 * Builder collects stream and consumer settings and calls back into the enclosing monitor. Every
 * delivery passes through validateMSG, which uses consumerMap and the msgID map to drop messages
 * of other consumers and repeated ids. An in-flight counter lets shutdown wait up to 30 seconds
 * before closing every subscription.
 */
package com.lanmeren.trinity.streamjob.nats;

import com.lanmeren.trinity.nats.NatsConsumer;
import com.lanmeren.trinity.nats.NatsJsUtils;
import com.lanmeren.trinity.streamjob.nats.MessgaeProcessor.DefaultMessgaeProcessor;
import com.lanmeren.trinity.streamjob.nats.MessgaeProcessor.impl.MessageProcessor;
import com.lanmeren.trinity.streamjob.nats.enumobj.Header;

import io.nats.client.Dispatcher;
import io.nats.client.JetStream;
import io.nats.client.JetStreamApiException;
import io.nats.client.JetStreamManagement;
import io.nats.client.JetStreamSubscription;
import io.nats.client.Message;
import io.nats.client.MessageHandler;
import io.nats.client.PublishOptions;
import io.nats.client.PushSubscribeOptions;
import io.nats.client.api.ConsumerConfiguration;
import io.nats.client.api.ConsumerInfo;
import io.nats.client.api.DeliverPolicy;
import io.nats.client.api.StorageType;
import io.nats.client.api.StreamConfiguration;
import io.nats.client.api.StreamInfo;
import io.nats.client.impl.Headers;
import io.nats.client.support.Validator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class JetstreamMonitor {
	/**
	 * Set by shutdown. While true, handlers return at once, without counting or acking the
	 * message.
	 */
	private boolean SHUTDOWN = false;
	/**
	 * Singleton built by getInstance and cleared by shutdown, so the next getInstance after a
	 * completed shutdown builds a new monitor.
	 */
	private static JetstreamMonitor jetstreamMonitor = null;

	protected String natsUrl = "";
	protected JetStreamManagement jsm = null;
	protected JetStreamSubscription jsSub = null;

	/**
	 * Static, so all instances share it, and the handler reads it on every delivery;
	 * setMessagePrcessor therefore also changes handling for subscriptions that are already
	 * running.
	 */
	protected static MessageProcessor msgprocessor = new DefaultMessgaeProcessor();
	/**
	 * Messages currently inside a handler. It is raised before validation and lowered on every
	 * exit path, and shutdown polls it.
	 */
	protected AtomicInteger inprocesscounter = new AtomicInteger(0);

	protected static boolean bDebug = false;
	/**
	 * Set by getInstance and cleared by shutdown; publish does nothing while it is false.
	 */
	protected static boolean bInitialized = false;

	/**
	 * When true, handlers ack processed messages and rejected messages of local consumers.
	 */
	private boolean AuoAckMsg = true;

	/**
	 * First MGD_ID header value of each accepted message, with the time it was first seen; this
	 * class never removes entries.
	 */
	protected ConcurrentHashMap<String, LocalDateTime> msgID = new ConcurrentHashMap<String, LocalDateTime>();
	protected static final DateTimeFormatter FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

	/**
	 * Stream info recorded by createorUpadeStream, keyed by the name used after an empty name is
	 * replaced.
	 */
	protected ConcurrentHashMap<String, StreamInfo> streamMap = new ConcurrentHashMap<String, StreamInfo>();

	/**
	 * Live subscriptions keyed by consumer name; a delivered message is treated as local only if
	 * its consumer name is a key here.
	 */
	protected ConcurrentHashMap<String, NatsJSConsumer> consumerMap = new ConcurrentHashMap<String, NatsJSConsumer>();

	/**
	 * Only the first call builds the monitor; later calls ignore both arguments and return the
	 * existing one, but every call sets bInitialized.
	 */
	public synchronized static JetstreamMonitor getInstance(JetStreamManagement jjsm, String url)
			throws IOException, JetStreamApiException {
		if (jetstreamMonitor == null) {
			jetstreamMonitor = new JetstreamMonitor(jjsm, url);
		}
		bInitialized = true;
		return jetstreamMonitor;
	}

	/**
	 * Direct construction neither registers the singleton nor sets bInitialized, so publish stays
	 * a no-op unless getInstance has run.
	 */
	public JetstreamMonitor(JetStreamManagement jjsm, String url) throws IOException, JetStreamApiException {
		this.jsm = jjsm;
		this.natsUrl = url;
	}

	/**
	 * Null is ignored and the current processor is kept.
	 */
	public void setMessagePrcessor(MessageProcessor msgpcr) {
		if (msgpcr != null) {
			msgprocessor = msgpcr;
		}

	}

	public ConcurrentHashMap<String, LocalDateTime> getMsgID() {
		return msgID;
	}

	/**
	 * 创建stream，如果stream不存在则自动创建.
	 * 
	 * @param natsStreamName
	 * @param maxSize        stream文件最大大小
	 * @param natsStreamSubNames
	 * @return
	 * @throws JetStreamApiException
	 * @throws IOException
	 */
	public StreamInfo createorUpadeStream(String natsStreamName, Long maxSize, String... natsStreamSubNames)
			throws JetStreamApiException, IOException {
		StreamInfo sinfo = null;
		// An empty name becomes "Stream-" plus a yyyyMMddHHmmssSSS timestamp; a null name is not
		// replaced.
		if ("".equals(natsStreamName)) {
			natsStreamName = "Stream-" + generateUniqueName();
		}

		List<String> addSubStrings = new ArrayList<>();
		try {
			// Any exception in this block, including a stream that does not exist, falls to the
			// catch, which adds a new stream with all requested subjects.
			sinfo = jsm.getStreamInfo(natsStreamName);

			StreamConfiguration sc = sinfo.getConfiguration();

			// Only subjects that are neither listed nor covered by a wildcard are passed on; with
			// existing ["orders.>"] and requested "orders.eu" and "billing.x", only "billing.x" is
			// added.
			addSubStrings = checkSubjects(sc.getSubjects(), natsStreamSubNames);

			sinfo = NatsJsUtils.createStreamOrUpdateSubjects(jsm, natsStreamName.trim(), StorageType.File,
					addSubStrings.toArray(new String[natsStreamSubNames.length]));

		} catch (Exception e) {
			if ((maxSize == 0) && (jsm.getStreamInfo(natsStreamName) == null)) {
				new Throwable("Stream [" + natsStreamName + "] not exist");
			}

			// maxSize is in MB and is converted to bytes; the Builder default of 450 gives 450 *
			// 1024 * 1024 = 471859200 bytes.
			StreamConfiguration sc = StreamConfiguration.builder().name(natsStreamName)
					.storageType(io.nats.client.api.StorageType.File).subjects(natsStreamSubNames)
					.maxBytes(maxSize * 1024L * 1024L).build();

			sinfo = jsm.addStream(sc);
		}

		streamMap.put(natsStreamName, sinfo);
		println("streaminfo --- " + sinfo.toString());

		return sinfo;
	}

	/**
	 * Each name is checked by Validator, which throws on an invalid one. The result keeps input
	 * order, and a name requested twice appears twice.
	 */
	public List<String> checkSubjects(List<String> listSubject, String... natsStreamSubNames) {
		List<String> addsubs = new ArrayList<>();

		for (String checksubname : natsStreamSubNames) {
			Validator.validateSubject(checksubname, "StreamSubject", true, true);
			if ((!listSubject.contains(checksubname)) && (!hasSubjectCover(listSubject, checksubname))) {
				String msg = " NATS Subject name '" + checksubname + "' does not exist. Create it";
				println(msg);
				addsubs.add(checksubname);
			}
		}

		return addsubs;
	}

	/**
	 * Deletes the durable and re-adds it with the new filters, resuming after the last acked
	 * message. The delete comes first, so if createJSConsumer then fails, the consumer no longer
	 * exists on the server.
	 */
	public void updateConsumerSubscribe(String streamName, String consumername, String... subjectNames)
			throws JetStreamApiException, IOException, TimeoutException, InterruptedException {

		if (jsm.getStreamInfo(streamName) == null) {
			new Throwable("Stream [" + streamName + "] not exist");
		}

		ConsumerInfo ci = jsm.getConsumerInfo(streamName, consumername);

		// Resume point: with ack floor 120 the new consumer starts at 121. With ack floor 0 and
		// start sequence 50, lastSeq becomes 49 and it starts at 50.
		long lastSeq = ci.getAckFloor().getStreamSequence();
		if (lastSeq == 0L) {
			lastSeq = ci.getConsumerConfiguration().getStartSequence() - 1L;
		}

		List<String> filtersubsList = ci.getConsumerConfiguration().getFilterSubjects();

		// The filters are compared as sets and by count, so ["a","b"] against ["b","a"] needs no
		// rebuild.
		if ((subjectNames.length == filtersubsList.size())
				&& (isListElementEquals(Arrays.asList(subjectNames), filtersubsList))) {
			return;
		}

		filtersubsList = Arrays.asList(subjectNames);

		String[] updatefilterSubs = filtersubsList.toArray(new String[filtersubsList.size()]);

		jsm.deleteConsumer(streamName, consumername);

		println("Update consumer [" + consumername + "]");

		// The old configuration is copied, and only name, durable, filters, start sequence and
		// deliver policy are overridden.
		ConsumerConfiguration recreateccfg = ConsumerConfiguration.builder(ci.getConsumerConfiguration())
				.name(consumername).durable(consumername).filterSubjects(updatefilterSubs).startSequence(lastSeq + 1L)
				.deliverPolicy(DeliverPolicy.ByStartSequence).build();

		println("ConsumerInfo  ---  " + recreateccfg.toString());

		createJSConsumer(recreateccfg, streamName, subjectNames);
	}

	/**
	 * 创建consumer
	 * 
	 * @param streamname
	 * @param consumername
	 * @param filtersubs
	 * @throws IOException
	 * @throws TimeoutException
	 * @throws InterruptedException
	 */
	public void createStreamConsumer(String streamname, String consumername, MessageProcessor msgprocssor,
			String... filtersubs) throws IOException, TimeoutException, InterruptedException, JetStreamApiException {
		// Sets the processor if one is given, then validates the filters before any server call.
		// An existing consumer is resumed or updated; otherwise a new configuration is built and
		// subscribed.
		ConsumerConfiguration ccfg = null;
		if (msgprocssor != null) {
			setMessagePrcessor(msgprocssor);
		}
		validatesubjects(filtersubs, "ConsumerFilterSubjects");

		// True means isConsumerExist has already resumed or rebuilt the existing consumer, so
		// nothing more is created.
		if (isConsumerExist(streamname, consumername, filtersubs)) {
			return;
		}

		try {
			ccfg = createConsumer(streamname, consumername, Arrays.asList(filtersubs));
		} catch (IOException e) {
			throw new IOException("create consumer error", e);
		}

		createJSConsumer(ccfg, streamname, filtersubs);
	}

	/**
	 * A null or empty name returns false, so createConsumer later generates a name. With the same
	 * filter set the consumer is resumed through reCreateConsumer; otherwise it is rebuilt with
	 * the new filters.
	 */
	private Boolean isConsumerExist(String streamname, String consumername, String... filtersubs)
			throws TimeoutException, InterruptedException {

		if ((consumername == null) || ("".equals(consumername))) {
			return false;
		}

		ConsumerInfo info = null;
		try {
			info = jsm.getConsumerInfo(streamname, consumername);
			if (info != null) {
				List<String> oldfiltersubs = info.getConsumerConfiguration().getFilterSubjects();
				if (isListElementEquals(Arrays.asList(filtersubs), oldfiltersubs)) {
					println("Existing consumer '" + consumername + "' bound to" + streamname);

					reCreateConsumer(streamname, consumername);

					println(info.toString());
				} else {
					updateConsumerSubscribe(streamname, consumername, filtersubs);
				}

				return true;
			}

		} catch (IOException | IllegalStateException | JetStreamApiException e) {
			// info is still null when the lookup itself failed, for example for an unknown
			// consumer, and false then lets a new consumer be created. A failure after the lookup
			// is wrapped in IllegalStateException.
			if (info != null) {
				throw new IllegalStateException("Consumer [" + consumername + "] update error", e);
			}
			return false;
		}

		return false;

	}

	/**
	 * Returns false on any IO or API error. consumerMap is not touched, so a local subscription
	 * under that name stays registered.
	 */
	public boolean deleteConsumerForStream(String streamname, String deleteconsumername) {
		try {
			jsm.deleteConsumer(streamname, deleteconsumername);
			return true;
		} catch (IOException e) {

		} catch (JetStreamApiException e) {
		}
		return false;
	}

	/**
	 * Does nothing if the consumer is already registered here. Otherwise it deletes the durable
	 * and re-adds it so that delivery resumes after the ack floor.
	 */
	private void reCreateConsumer(String streamname, String consumername)
			throws IOException, JetStreamApiException, TimeoutException, InterruptedException {

		if (consumerMap.get(consumername) != null) {
			return;
		}

		ConsumerInfo ci = jsm.getConsumerInfo(streamname, consumername);

		jsm.deleteConsumer(streamname, consumername);

		long lastSeq = ci.getAckFloor().getStreamSequence();
		if (lastSeq == 0L) {
			lastSeq = ci.getConsumerConfiguration().getStartSequence() - 1L;
		}
		DeliverPolicy lastpolicy = ci.getConsumerConfiguration().getDeliverPolicy();

		ConsumerConfiguration recreateccfg = null;
		// With start sequence 0 and nothing acked, lastSeq is 0 - 1 = -1, and an original New
		// policy is kept; any other case restarts at lastSeq + 1.
		if ((lastpolicy == DeliverPolicy.New) && (lastSeq == -1L)) {
			recreateccfg = ConsumerConfiguration.builder(ci.getConsumerConfiguration()).name(consumername)
					.durable(consumername).deliverSubject("trinity.sdm.backip.all")
					.deliverPolicy(DeliverPolicy.New).build();
		} else {
			recreateccfg = ConsumerConfiguration.builder(ci.getConsumerConfiguration()).name(consumername)
					.durable(consumername).startSequence(lastSeq + 1L)
					.deliverSubject("trinity.sdm.backip.all").deliverPolicy(DeliverPolicy.ByStartSequence)
					.build();
		}

		// An unconnected NatsJSConsumer is registered first. createJSConsumer replaces it under
		// the same trimmed name and closes it, but if subscribing fails the entry remains and
		// marks the consumer as local.
		consumerMap.put(consumername, new NatsJSConsumer());

		createJSConsumer(recreateccfg, streamname, ci.getConsumerConfiguration().getFilterSubjects()
				.toArray(new String[ci.getConsumerConfiguration().getFilterSubjects().size()]));
	}

	/**
	 * Order and duplicates are ignored: ["a","b"] equals ["b","a","a"]. Either list being null
	 * gives false.
	 */
	private boolean isListElementEquals(List<String> filtersubs, List<String> oldfiltersubs) {

		if ((filtersubs == null) || (oldfiltersubs == null)) {
			return false;
		}

		Set<String> a = new HashSet<>(filtersubs);
		Set<String> b = new HashSet<>(oldfiltersubs);

		return a.equals(b);
	}

	/**
	 * Opens a separate connection for each consumer and subscribes on it. IO, timeout and
	 * interrupt errors are rethrown with the subject list in the message, and API errors become
	 * RuntimeException.
	 */
	public void createJSConsumer(ConsumerConfiguration ccfg, String streamname, String... filtersubs)
			throws IOException, TimeoutException, InterruptedException {
		if (msgprocessor == null) {
			msgprocessor = new DefaultMessgaeProcessor();
		}
		NatsJSConsumer natsJSConsumer = new NatsJSConsumer();
		try {
			natsJSConsumer.connectWithListener(natsUrl);
			try {
				natsJSConsumer.pushSubscribe(ccfg, streamname);
			} catch (Exception e) {
				// The new connection is closed before rethrowing, so a failed subscribe leaves no
				// connection open.
				natsJSConsumer.close();
				throw e;
			}
		} catch (IOException e1) {
			String msg = " Subscribe JetStream subject error, Subject Name=" + Arrays.toString(filtersubs);
			throw new IOException(msg, e1);
		} catch (JetStreamApiException e2) {
			throw new RuntimeException(e2);
		} catch (TimeoutException e3) {
			String msg = " Subscribe JetStream subject error, Subject Name=" + Arrays.toString(filtersubs);
			throw new TimeoutException(msg + e3);
		} catch (InterruptedException e4) {
			String msg = " Subscribe JetStream subject error, Subject Name=" + Arrays.toString(filtersubs);

			throw new InterruptedException(msg + e4);
		}

		// The new consumer replaces any entry under the same trimmed name, and the replaced one is
		// closed.
		NatsJSConsumer oldConsumer = consumerMap.put(ccfg.getName().trim(), natsJSConsumer);
		if ((oldConsumer != null) && (oldConsumer != natsJSConsumer)) {
			oldConsumer.close();
		}
	}

	/**
	 * Close errors are ignored so every consumer still gets closed; the entries stay in
	 * consumerMap.
	 */
	private void closeAllConsumerListener() {
		Iterator<Map.Entry<String, NatsJSConsumer>> iterator = consumerMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, NatsJSConsumer> entry = iterator.next();

			NatsJSConsumer natsJSConsumer = entry.getValue();
			try {
				natsJSConsumer.close();
			} catch (IOException | InterruptedException e) {
			}
		}
	}

	/**
	 * Throws on the first invalid filter, before any consumer lookup or change.
	 */
	private void validatesubjects(String[] filtersubs, String validatename) {
		for (String subString : filtersubs) {
			Validator.validateSubject(subString, validatename, true, false);
		}
	}

	/**
	 * True if any pattern matches under the token rules of matches.
	 */
	public boolean hasSubjectCover(List<String> subjectPatterns, String subjectName) {

		for (String pattern : subjectPatterns) {
			if (matches(pattern, subjectName)) {
				return true;
			}
		}

		return false;
	}

	public Boolean validateMSG(Message msg) throws IOException, JetStreamApiException {
		// A message whose JetStream header is present with a value other than "true" (any case) is
		// deleted from its stream by sequence and rejected.
		if ((msg.getHeaders() != null) && msg.getHeaders().containsKey(Header.JetStream.getHeadername())) {
			if (!msg.getHeaders().get(Header.JetStream.getHeadername()).get(0)
					.equalsIgnoreCase(Boolean.TRUE.toString())) {
				jsm.deleteMessage(msg.metaData().getStream().toString(), msg.metaData().streamSequence());
				return false;
			}
		}

		// Only messages delivered to a consumer registered in consumerMap are processed. Their
		// MGD_ID is recorded the first time it is seen, and a redelivery with the same id is
		// then always rejected.
		List<String> msgIds = (msg.getHeaders() == null) ? null : msg.getHeaders().get(Header.MGD_ID.getHeadername());
		if ((msg != null) && isLocalConsumer(msg.metaData().getConsumer().toString())) {
			// hasMSGProcessed is reached only when an id is present, and it records the id as a
			// side effect; a message without an id is always accepted.
			if ((msgIds == null) || msgIds.isEmpty() || (!hasMSGProcessed(msgIds.get(0)))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * putIfAbsent is atomic, so if two deliveries carry the same id at once, exactly one of them
	 * sees false.
	 */
	private Boolean hasMSGProcessed(String UID) {
		ConcurrentHashMap<String, LocalDateTime> msgmap = getMsgID();

		if (msgmap.putIfAbsent(UID, LocalDateTime.now()) == null) {
			return false;
		}
		return true;
	}

	private Boolean isLocalConsumer(String consumerID) {
		return consumerMap.get(consumerID) != null;
	}

	/**
	 * Token matching: "*" matches one token and a later ">" matches the rest. "orders.*" matches
	 * "orders.eu" but not "orders.eu.x"; "orders.>" matches "orders.eu.x" but not "orders". A ">"
	 * in the first token is compared as plain text.
	 */
	private boolean matches(String pattern, String subjectName) {
		String[] patternParts = pattern.split("\\.");
		String[] subjectParts = subjectName.split("\\.");

		// A subject with fewer tokens than the pattern never matches.
		if (subjectParts.length < patternParts.length) {
			return false;
		}

		int i;
		for (i = 0; (i < patternParts.length) && (i < subjectParts.length); i++) {
			if (patternParts[i].equals(">") && (i != 0)) {
				return true;
			}

			if ((!patternParts[i].equals("*")) && (!patternParts[i].equals(subjectParts[i]))) {
				return false;
			}
		}

		if ((i < patternParts.length) && (!patternParts[i].equals(">"))) {
			return false;
		}

		// Reached when every pattern token has matched; this is true only if the subject has no
		// tokens left over.
		return i >= subjectParts.length;
	}

	/**
	 * A NatsConsumer whose connection (natsCon) carries one durable push subscription delivered on
	 * a dispatcher to the monitor's shared handler.
	 */
	protected class NatsJSConsumer extends NatsConsumer {

		public void pushSubscribe(ConsumerConfiguration ccg, String streamName) throws IOException,
				JetStreamApiException, InterruptedException, TimeoutException {
			// Binds the subscription to the named stream and uses the configuration's name as the
			// durable name.
			PushSubscribeOptions so = PushSubscribeOptions.builder().stream(streamName).configuration(ccg)
					.durable(ccg.getName()).build();

			JetStream js = natsCon.jetStream();
			
			Dispatcher dispatcher = natsCon.createDispatcher();
			// Handler flow: count up, validate, then process and ack, or ack only a rejected local
			// message. If validation throws, the message is neither processed nor acked. An
			// exception from processMessage still leaves the finally block to ack and count down.
			MessageHandler handler = msg -> { 
				if (JetstreamMonitor.this.isSHUTDOWN()) {
					return;
				}
				Boolean bValid = Boolean.valueOf(false);
				increaseProcessCount();

				try {
					bValid = validateMSG(msg);
				} catch (IOException | JetStreamApiException | RuntimeException e) {
					decreaseProcessCount();
					return;
				}
				if (bValid.booleanValue()) {
					try {
						msgprocessor.processMessage(msg);
					} finally {
						// With auto-ack on, the ack sits in finally, so a message is acknowledged
						// even when processMessage throws.
						if (AuoAckMsg) {
							msg.ack();
						}
						decreaseProcessCount();
					}
					return;
				}
				// A rejected message of a local consumer is acked too, so that it is not delivered
				// again; one of another process's consumer is left to that process.
				if (AuoAckMsg && isLocalConsumer(msg.metaData().getConsumer().toString())) {
					msg.ack();
				}
				decreaseProcessCount();
			};
			try {
				
				// Only the last filter subject is given as the subscribe subject, and an empty
				// filter list throws IndexOutOfBoundsException. false turns off the library's
				// auto-ack, so acks come only from the handler.
				js.subscribe(ccg.getFilterSubjects().get(ccg.getFilterSubjects().size() - 1), dispatcher, handler, false, so);

			} catch (IOException e) {
				JetstreamMonitor.this.println(e.getMessage());
				if (bDebug) {
					e.printStackTrace();
				}
				throw e;
			} catch (JetStreamApiException e) {
				JetstreamMonitor.this.println(e.getMessage());
				if (bDebug) {
					e.printStackTrace();
				}
				throw e;
			}
			JetstreamMonitor.this.println("Created Consumer '" + ccg.getName() + "' with subject(s) ["
					+ ccg.getFilterSubjects().toString() + "]");
		}
	}

	/**
	 * Builder is an inner class, so each builder is tied to this monitor and its maps.
	 */
	public Builder builder() {

		return new Builder();
	}

	protected class Builder {
		private String streamname = null;
		private String consumername = null;

		/**
		 * Default stream size of 450 MB; maxMBSize can only lower it.
		 */
		private Long maxSize_MB = Long.valueOf(450L);

		protected List<String> StreamSubjectNames = new ArrayList<>();

		protected List<String> ConsumerfilterSubs = new ArrayList<>();
		protected MessageProcessor messageProcessor = null;

		public Builder() {
		}

		public Builder messageProcessor(MessageProcessor prcs) {
			this.messageProcessor = prcs;
			return this;
		}

		/**
		 * Only values below 450 replace the size: 100 gives 100 MB, while 1000 leaves 450. Zero
		 * and negative values are accepted too.
		 */
		public Builder maxMBSize(int maxsize) {
			if (maxsize < 450) {
				this.maxSize_MB = Long.valueOf(maxsize);
			}
			return this;
		}

		public Builder streamname(String name) {
			// Validator throws on an invalid name instead of returning.
			this.streamname = Validator.validateStreamName(name, true);
			return this;
		}

		public Builder consumername(String name) {
			// A null or empty name leaves the field unchanged, null by default, so a name is
			// generated when the consumer is created.
			if (("".equals(name)) || (name == null)) {
				return this;
			}
			this.consumername = Validator.validateConsumerName(name, true);
			return this;
		}

		/**
		 * Replaces the list; addSubjects skips nulls and duplicates and keeps insertion order.
		 */
		public Builder streamSubjects(String... StreamSubjectNames) {
			this.StreamSubjectNames.clear();
			return addSubjects(StreamSubjectNames);
		}

		public Builder addSubjects(String... subjects) {
			if (subjects != null) {
				return addSubjects(Arrays.asList(subjects));
			}
			return this;
		}

		public Builder addSubjects(Collection<String> subjects) {
			if (subjects != null) {

				for (String sub : subjects) {
					if (sub != null) {

						if (!this.StreamSubjectNames.contains(sub))
							this.StreamSubjectNames.add(sub);
					}
				}
			}
			return this;
		}

		/**
		 * Replaces the filter list, with the same null and duplicate rules as the stream subjects.
		 */
		public Builder consumerfilterSubs(String... consumerSubjectNames) {
			this.ConsumerfilterSubs.clear();
			return addConsumerFilters(consumerSubjectNames);
		}

		public Builder addConsumerFilters(String... subjects) {
			if (subjects != null) {
				return addConsumerFilters(Arrays.asList(subjects));
			}
			return this;
		}

		public Builder addConsumerFilters(Collection<String> subjects) {
			if (subjects != null) {

				for (String sub : subjects) {
					if (sub != null) {

						if (!this.ConsumerfilterSubs.contains(sub))
							this.ConsumerfilterSubs.add(sub);
					}
				}
			}
			return this;
		}

		/**
		 * Copies name and subjects from an existing configuration; the size stays at the default.
		 */
		public Builder(StreamConfiguration sc) {
			if (sc != null) {
				this.streamname = sc.getName();
				addSubjects(sc.getSubjects());
			}
		}

		/**
		 * Any failure is printed and null is returned, so callers must check for null.
		 */
		public StreamInfo buildStream() {
			StreamInfo info = null;
			try {
				info = createorUpadeStream(this.streamname, this.maxSize_MB,
						this.StreamSubjectNames.toArray(new String[this.StreamSubjectNames.size()]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return info;
		}

		/**
		 * Uses only the consumer filters; the stream subjects collected here are not passed to the
		 * consumer.
		 */
		public void buildConsumer()
				throws IOException, TimeoutException, InterruptedException, JetStreamApiException {
			createStreamConsumer(this.streamname, this.consumername, this.messageProcessor,
					this.ConsumerfilterSubs.toArray(new String[this.ConsumerfilterSubs.size()]));
		}
	}

	private ConsumerConfiguration createConsumer(String streamName, String consumername, List<String> subjectName)
			throws JetStreamApiException, IOException {

		ConsumerConfiguration cc = null;
		if (("".equals(consumername)) || (consumername == null)) {
			// The generated name is "consumer-" plus a millisecond timestamp, so two consumers
			// created in the same millisecond get the same name.
			consumername = "consumer-" + generateUniqueName();
		}

		println("consumerName [" + consumername + "]");

		if (jsm.getStreamInfo(streamName) == null) {
			new Throwable("Stream [" + streamName + "] not exist");
		}

		// New consumers use DeliverPolicy.New, so only messages published after creation are
		// delivered.
		cc = ConsumerConfiguration.builder().name(consumername).durable(consumername)
				.deliverSubject("trinity.sdm.backup.all").deliverPolicy(DeliverPolicy.New)
				.filterSubjects(subjectName).build();

		println("ConsumerInfo ---  " + cc.toString());

		return cc;
	}

	private String generateUniqueName() {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneId.systemDefault());

		// Formats the current instant in the system time zone to millisecond precision.
		return formatter.format(Instant.now());
	}

	/**
	 * Publishes through the passed connection's JetStream, not through jsm. It silently does
	 * nothing unless bInitialized is set. The body is encoded with the platform default charset,
	 * and the stream acknowledgement may take at most 2 seconds.
	 */
	public void publish(String sub, Headers header, String msg, NatsSocket.NatsJetStream natjs)
			throws IOException, JetStreamApiException {
		if (bInitialized) {
			JetStream js = natjs.getJetStreamManagement().jetStream();
			if (js == null) {
				throw new IOException("conection disabled");
			}
			js.publish(sub, header, msg.getBytes(), PublishOptions.builder().streamTimeout(Duration.ofSeconds(2L))
					.build());
		}
	}

	public Boolean deleteStream(String natsStreamName) {
		try {
			// streamMap is not updated, so a deleted stream still appears in getStreamList.
			jsm.deleteStream(natsStreamName);

			return true;
		} catch (IOException e) {
		} catch (JetStreamApiException e) {
		}
		return false;
	}

	public List<StreamInfo> getStreamList() {
		// Returns a copy, so callers cannot change streamMap through it.
		return new ArrayList<StreamInfo>(streamMap.values());
	}

	public static void setbDebug(boolean Debug) {
		bDebug = Debug;
	}

	public void setAuoAckMsg(boolean auoAckMsg) {
		this.AuoAckMsg = auoAckMsg;
	}

	private String currentTimeShort() {
		Calendar cal = Calendar.getInstance();
		// A new formatter is built on each call, so no SimpleDateFormat is shared between handler
		// threads.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss.SSS");
		return "[" + sdf.format(cal.getTime()) + "] ";
	}

	public void println(String str) {
		if (bDebug) {
			System.out.println(currentTimeShort() + " " + str);
		}
	}

	/**
	 * Any error, such as an unknown stream, gives an empty list.
	 */
	public List<String> getStreamSubjects(String streamname) {
		List<String> subjects = new ArrayList<>();
		try {
			StreamInfo sinfo = jsm.getStreamInfo(streamname);

			StreamConfiguration sc = sinfo.getConfiguration();

			subjects = sc.getSubjects();

			return subjects;
		} catch (Exception e) {
		}
		return subjects;
	}

	public List<String> getConsumerList() {
		// Includes names registered by reCreateConsumer before their subscription succeeded.
		return new ArrayList<String>(consumerMap.keySet());
	}

	private void increaseProcessCount() {
		inprocesscounter.incrementAndGet();
	}

	private void decreaseProcessCount() {
		inprocesscounter.decrementAndGet();
	}

	public int getMSGPorcessCount() {
		return inprocesscounter.get();
	}

	public boolean isSHUTDOWN() {
		return SHUTDOWN;
	}

	public void setSHUTDOWN(boolean sHUTDOWN) {
		this.SHUTDOWN = sHUTDOWN;
	}

	/**
	 * Sets the flag so new deliveries are ignored, then checks the counter every 500 ms. After
	 * 30000 ms it closes all consumers and throws, which leaves the singleton and bInitialized
	 * set.
	 */
	public void shutdown() throws TimeoutException {
		long timeout = 30000L;
		long startTime = System.currentTimeMillis();
		setSHUTDOWN(true);

		while (getMSGPorcessCount() > 0) {
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and waiting stops, but the consumers are still
				// closed and the state is reset.
				Thread.currentThread().interrupt();
				break;
			}
			if (System.currentTimeMillis() - startTime > timeout) {
				closeAllConsumerListener();
				throw new TimeoutException("shutdown Nats timeout! There are still  ["
						+ getMSGPorcessCount()
						+ "] messages that haven't been processed yet!");
			}

		}

		closeAllConsumerListener();

		// Clearing the singleton and the flag makes publish a no-op, and the next getInstance
		// builds a new monitor.
		jetstreamMonitor = null;
		bInitialized = false;
	}
}
