/*
 * Log4j2 lookup plugin named "data" that answers each key with the JVM system property of that
 * name. When the class loads, it sets log.path from catalina.base if log.path is blank, so
 * configurations referencing log.path still get a directory.
 */
package com.zalmevel.framework.log.lookup;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.lookup.AbstractLookup;

@Plugin(name = "data", category = "Lookup")
public class DataLookup extends AbstractLookup{
	
	private static final String LOG_PATH = "log.path";
	private static final String CATALINA_BASE = "catalina.base";
	
	 static {
		 String env = System.getProperty(LOG_PATH);
		if(StringUtils.isBlank(env)) {
			String catalinaBase = System.getProperty(CATALINA_BASE);
			if(StringUtils.isNotBlank(catalinaBase)) {
				// For example, catalina.base=/opt/tomcat yields log.path=/opt/tomcat/logs/.
				System.setProperty(LOG_PATH, catalinaBase+"/logs/");
			}
		}
	 }
	
	@Override
	public String lookup(LogEvent event, String key) {
		String value = null;
		try {
			// If reading the property throws, for example a security exception, the lookup returns
			// null.
			value = System.getProperty(key);
		}catch(Exception e) {
			
		}
		return value;
	}

}
