/*
 * Background task that writes one request's performance record to a file under a per-day "runtime"
 * directory. The constructor captures the HTTP log bean and the lists of SQL and Redis timing
 * beans. run builds the text: one "&"-separated line per SQL bean, a "---" separator, then one
 * line per Redis bean. It names the file from the employee id, request time, response time and
 * URI, then writes the text through a memory-mapped buffer. The mapping is released explicitly
 * before the channel and file are closed.
 */
package com.zalmevel.framework.log.pool;

import com.zalmevel.common.cas.context.WeaverCasInfoContext;
import com.zalmevel.framework.log4j2.bean.HttpLogBean;
import com.zalmevel.framework.log4j2.bean.MonitorRedisBean;
import com.zalmevel.framework.log4j2.bean.MonitorSqlBean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import sun.misc.Unsafe;

public class PerformanceThread implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(PerformanceThread.class);

	private HttpLogBean httpLogBean;
	private List<MonitorSqlBean> monitorSqlBeans;
	private List<MonitorRedisBean> monitorRedisBeans;
	/**
	 * When not blank, replaces user.dir as the base directory.
	 */
	private String logFilePath;

	public PerformanceThread(HttpLogBean httpLogBean, List<MonitorSqlBean> monitorSqlBeans,
			List<MonitorRedisBean> monitorRedisBeans, String logFilePath) {
		this.httpLogBean = httpLogBean;
		this.monitorSqlBeans = monitorSqlBeans;
		this.monitorRedisBeans = monitorRedisBeans;
		this.logFilePath = logFilePath;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		try {
			String userDir = System.getProperty("user.dir");
			if (StringUtils.isNotBlank(logFilePath)) {
				userDir = logFilePath;
			}
			if (StringUtils.isEmpty(userDir)) {
				return;
			}
			// The target directory is <base>/runtime/<yyyy_MM_dd>, one directory per calendar day.
			String path = userDir + File.separator + "runtime";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
			String date = sdf.format(new Date());
			path = path + File.separator + date;
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// mkdirs can fail without throwing, so the directory is checked again before writing.
			if (!dir.exists()) {
				log.error("目录不存在");
				return;
			}

			String uri = httpLogBean.getRequestUri();
			long responseTime = httpLogBean.getResponseTime();
			Date requestTs = httpLogBean.getRequestTs();
			// A missing request timestamp falls back to the current time.
			if (requestTs == null) {
				requestTs = new Date();
			}
			long requestTime = requestTs.getTime();
			Long employeeId = WeaverCasInfoContext.getEmployeeId();
			// A missing employee id is recorded as 0 in the file name.
			if (employeeId == null) {
				employeeId = 0L;
			}
			// MDC is read on the thread running this task; a missing traceId concatenates as
			// "null".
			String wid = MDC.get("traceId");
			StringBuilder contentSb = new StringBuilder();
			if (monitorSqlBeans != null && !monitorSqlBeans.isEmpty()) {
				for (MonitorSqlBean monitorSqlBean : monitorSqlBeans) {
					String sql = monitorSqlBean.getSql();
					String sqlId = monitorSqlBean.getSqlId();
					int count = monitorSqlBean.getSqlCount();
					String sqlParam = monitorSqlBean.getSqlParam();
					long start = monitorSqlBean.getStart();
					long sqlTime = monitorSqlBean.getSqlTime();
					long connectionTime = monitorSqlBean.getConnectionTime();
					long handleResultSetTime = monitorSqlBean.getHandleResultSetsTime();
					// Field order:
					// traceId&start&sqlTime&connectionTime&handleResultSetTime&count&sql&sqlId&sqlParam.
					String line = wid+"&"+start+"&"+sqlTime+"&"+connectionTime+"&"+handleResultSetTime+"&"+count+"&"+sql+"&"+sqlId+"&"+sqlParam;
					contentSb.append(line).append("\n");
				}
			}
			// The separator is written even when both lists are empty, so SQL and Redis sections
			// can always be told apart.
			contentSb.append("---\n");
			if (monitorRedisBeans != null && !monitorRedisBeans.isEmpty()) {
				for (MonitorRedisBean monitorRedisBean : monitorRedisBeans) {
					long launchTime = monitorRedisBean.getLaunchTime();
					long time = monitorRedisBean.getTime();
					long get = monitorRedisBean.getConnectionTimeDoGet();
					long release = monitorRedisBean.getConnectionTimeRelease();
					String name = monitorRedisBean.getName();
					String line = wid+"&"+launchTime+"&"+time+"&"+get+"&"+release+"&"+name;
					contentSb.append(line).append("\n");
				}
			}
			String content = contentSb.toString();

			// For example, employee 42, request time 1000, response time 35 and URI
			// "/api/user/list" give "42&1000&35&_api_user_list.log". A null URI throws here and is
			// logged by the outer catch.
			String fileName = employeeId + "&" + requestTime + "&" + responseTime + "&" + uri.replaceAll("/", "_")
					+ ".log";

			File file = new File(path, fileName);
			RandomAccessFile raf = null;
			FileChannel rafchannel = null;
			MappedByteBuffer mappedByteBuffer = null;
			try {
				file.createNewFile();
				raf = new RandomAccessFile(file, "rw");
				rafchannel = raf.getChannel();
				// Uses the platform default charset; the byte length, not the character count,
				// sizes the mapping.
				byte[] contentBytes = content.getBytes();
				// 内存映射文件
				mappedByteBuffer = rafchannel.map(FileChannel.MapMode.READ_WRITE, 0, contentBytes.length);
				mappedByteBuffer.put(contentBytes);
				// force pushes the mapped bytes to the storage device before the mapping is
				// released.
				mappedByteBuffer.force();
			} catch (FileNotFoundException e) {
				log.error("写入文件失败", e);
			} catch (IOException e) {
				log.error("创建文件失败", e);
			} finally {
				if (mappedByteBuffer != null) {
					// clear only resets the buffer's position and limit; it does not erase data.
					mappedByteBuffer.clear();
					unmap(mappedByteBuffer);
				}
				if (rafchannel != null) {
					rafchannel.close();
				}
				if (raf != null) {
					raf.close();
				}
			}

		} catch (Exception e) {
			log.error("", e);
		}

	}

	/**
	 * Releases the mapping through its cleaner (Unsafe.invokeCleaner: JDK 9+). A buffer without a
	 * cleaner has nothing to release.
	 */
	private static void unmap(MappedByteBuffer mappedByteBuffer) throws ReflectiveOperationException {
		// Reads Unsafe's private static singleton field reflectively; setAccessible is needed to
		// read it from outside the JDK.
		Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		((Unsafe) theUnsafe.get(null)).invokeCleaner(mappedByteBuffer);
	}

}
