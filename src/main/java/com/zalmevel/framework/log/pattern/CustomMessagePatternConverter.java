/*
 * Log4j2 converter plugin that takes over the "msg" pattern key. It writes each event's formatted
 * message with carriage returns and line feeds removed, so one event stays on one output line.
 */
package com.zalmevel.framework.log.pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.util.PerformanceSensitive;

@Plugin(name = "CustomMessagePatternConverter", category = "Converter")
@ConverterKeys({ "msg" })
@PerformanceSensitive("allocation")
public class CustomMessagePatternConverter extends LogEventPatternConverter {

	// Holds no per-event state, so newInstance hands out this one instance whatever options are
	// given.
	private static final CustomMessagePatternConverter INSTANCE = new CustomMessagePatternConverter();

	private CustomMessagePatternConverter() {
		super("Message", "message");
	}

	public static CustomMessagePatternConverter newInstance(final String[] options) {
		return INSTANCE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.logging.log4j.core.pattern.LogEventPatternConverter#format(org.apache.logging.log4j.core.
	 * LogEvent, java.lang.StringBuilder)
	 */
	@Override
	public void format(LogEvent event, StringBuilder toAppendTo) {
		try {
			String formattedMessage = event.getMessage().getFormattedMessage();
			// A null or blank message appends nothing.
			if (StringUtils.isNotBlank(formattedMessage)) {
				if (formattedMessage.contains("\r")) {
					// The pattern is a literal CR character, which as a regex matches only itself;
					// for example "a\r\nb" ends as "ab".
					formattedMessage = formattedMessage.replaceAll("\r", "");
				}
				if (formattedMessage.contains("\n")) {
					formattedMessage = formattedMessage.replaceAll("\n", "");
				}
				toAppendTo.append(formattedMessage);
			}
		} catch (Exception e) {
			// Failures are logged, not rethrown; if one occurs before the append, the event's
			// message part is left empty.
			LOGGER.error("", e);
		}
	}

}
