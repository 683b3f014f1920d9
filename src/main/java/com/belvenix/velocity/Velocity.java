package com.belvenix.velocity;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.rpc.RPCManager;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.InternalContextAdapterImpl;
import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.parser.node.ASTReference;
import org.apache.velocity.runtime.parser.node.SimpleNode;

/**
 * Evaluates Velocity templates, such as the criteria and values of an operation binding.
 */
public class Velocity {

	private static final String LOG_TAG = "templateEvaluation";

	private static RuntimeInstance runtime;

	/**
	 * Built once on first use. The lock keeps concurrent first calls from initializing two
	 * runtimes, and the field is set only after init() completes.
	 */
	private static synchronized RuntimeInstance getRuntime() {
		if (runtime == null) {
			RuntimeInstance ri = new RuntimeInstance();
			ri.init();
			runtime = ri;
		}
		return runtime;
	}

	/**
	 * A template that is a single reference ("$values.x", "$currentDate") gives the referenced
	 * object itself, so dates and numbers keep their type; any other template gives the rendered
	 * String. Parse and invocation errors are thrown.
	 */
	public static Object evaluate(String template, Map context) throws Exception {
		RuntimeInstance ri = getRuntime();
		// The Template only supplies the name used when parsing.
		Template info = new Template();
		info.setName(LOG_TAG);
		SimpleNode root = ri.parse(new StringReader(template), info);
		VelocityContext velocityContext = new VelocityContext(context);
		// Only a template that is exactly one reference qualifies. "$values.x" qualifies, but
		// "$values.x\n" or "x$a" has a second node and renders as a String.
		if (root.jjtGetNumChildren() == 1 && root.jjtGetChild(0) instanceof ASTReference) {
			InternalContextAdapterImpl ica = new InternalContextAdapterImpl(velocityContext);
			ica.pushCurrentTemplateName(LOG_TAG);
			try {
				// The node tree must be initialized against this context before value() is called.
				// An unresolved reference then yields null rather than its literal text.
				root.init(ica, ri);
				return root.jjtGetChild(0).value(ica);
			} finally {
				ica.popCurrentTemplateName();
			}
		}
		StringWriter out = new StringWriter();
		ri.render(velocityContext, out, LOG_TAG, root);
		return out.toString();
	}

	/**
	 * The context templates of a DSRequest see: the RPCManager's template context (servletRequest,
	 * session, currentDate, transactionDate), the request, its criteria and values, the config, the
	 * RPCManager, and the stored and edited record.
	 */
	public static Map getStandardContextMap(DSRequest dsRequest) throws Exception {
		Map context = new HashMap();
		RPCManager rpc = dsRequest.rpc;
		if (rpc != null) {
			// The template context goes in first, so the keys put below override any entries of
			// the same name.
			context.putAll(rpc.getTemplateContext());
			context.put("rpcManager", rpc);
		}
		context.put("dsRequest", dsRequest);
		Map criteria = dsRequest.getCriteria();
		Map values = dsRequest.getValues();
		context.put("criteria", criteria);
		context.put("values", values);
		context.put("config", Config.getGlobal());

		// the record the request is about: its values over its criteria (where the key of an
		// update or remove usually is)
		Map record = new HashMap(criteria);
		record.putAll(values);
		ValidationContext vc = new ValidationContext();
		vc.setDSRequest(dsRequest);
		vc.setCurrentDataSource(dsRequest.getDataSource());
		vc.setCurrentRecord(record);
		StoredRecordHandler storedRecord = new StoredRecordHandler(vc);
		context.put("storedRecord", storedRecord);
		context.put("editedRecord", new EditedRecordHandler(storedRecord));
		return context;
	}
}
