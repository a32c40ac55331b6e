package com.zalmevel.common.base.errorcode.builder;

import com.zalmevel.common.base.errorcode.domain.OutErrorCode;
import com.zalmevel.common.base.errorcode.utils.PropertiesUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * 错误码构建类
 *
 */
@Configuration
public class ErrorCodeBuilder {

    private static final Logger log = LoggerFactory.getLogger(ErrorCodeBuilder.class);
    private static final Pattern PATTERN = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    public static String applicationName = "unknown";

    public static boolean isOutAllStack = false;

    public static String localIp;

    static {
        try {
            // Resolved once when the class loads; if lookup fails, the literal UNKNOWN is stamped
            // on every record.
            localIp = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            log.error("get local ip is error, cause by {}", e);
            localIp = "UNKNOWN";
        }
    }

    /**
     * The value injected into the bean instance is copied into the static field so the static
     * builder methods can read it.
     */
    @Value("${spring.application.name:unknown}")
    public void setApplicationName(String applicationName) {
        ErrorCodeBuilder.applicationName = applicationName;
    }

    /**
     * The static default is false, but this property defaults to true, so once the bean exists the
     * flag is true unless the property says otherwise.
     */
    @Value("${weaver.errorcode.isoutallstack:true}")
    public void setIsOutAllStack(Boolean isOutAllStack) {
        ErrorCodeBuilder.isOutAllStack = isOutAllStack;
    }

    /**
     * 构建outErrorCode
     *
     * @param codeName  错误码
     * @param args      错误参数占位符
     * @return

     */
    public static OutErrorCode toOutCode(String codeName, Object... args) {
        OutErrorCode outErrorCode = new OutErrorCode(codeName);
        //获取错误码映射
        String errorContextUnicode = PropertiesUtil.getCodeContext(codeName);
        //如果没有映射则为固定字符串
        if (StringUtils.isNotEmpty(errorContextUnicode)) {
            //解析占位符
            outErrorCode.setContext(replacePlaceholder(unicodeToString(errorContextUnicode), args));
        }
        // The code comes from a second lookup on the same name, made whether or not the message
        // text was found.
        outErrorCode.setCode(PropertiesUtil.getCodeNameMapping(codeName));
        //应用名称
        outErrorCode.setErrorDomain(applicationName);
        //ip
        outErrorCode.setIp(localIp);
        //trace
        outErrorCode.setTraceId(MDC.get("traceId"));
        //获取当前行栈
        StackTraceElement stack = getStackInfo();
        // Null when the thread's stack has fewer than four frames or could not be read; the
        // location fields are then left unset.
        if (stack != null) {
            //出错的行数
            outErrorCode.setErrorLineNum(stack.getLineNumber());
            //错误的类名称
            outErrorCode.setErrorClassName(stack.getFileName());
            //错误的全类名路径
            outErrorCode.setErrorClassPath(stack.getClassName());
        }
        // Each record built by this method is logged at warn level before it is returned.
        log.warn(outErrorCode.toString());
        return outErrorCode;
    }

    /**
     * 构建outErrorCode
     *
     * @param e         异常栈
     * @param codeName  错误码
     * @param args      错误参数占位符
     * @return

     */
    public static OutErrorCode toOutCode(Throwable e, String codeName, Object... args) {
        OutErrorCode outErrorCode = new OutErrorCode(codeName);
        //获取错误码映射
        String errorContextUnicode = PropertiesUtil.getCodeContext(codeName);
        //如果没有映射则为固定字符串
        if (StringUtils.isNotEmpty(errorContextUnicode)) {
            //解析占位符
            outErrorCode.setContext(replacePlaceholder(unicodeToString(errorContextUnicode), args));
        }
        outErrorCode.setCode(PropertiesUtil.getCodeNameMapping(codeName));
        //应用名称
        outErrorCode.setErrorDomain(applicationName);
        //ip
        outErrorCode.setIp(localIp);
        //trace
        outErrorCode.setTraceId(MDC.get("traceId"));

        // With a null throwable, the message and location stay unset, but the record is still
        // logged at warn and returned.
        if (e != null && e.getStackTrace() != null) {
            outErrorCode.setErrorMessage(e.getMessage());
            //获取我们自己的捕获位置
            StackTraceElement stack = getRootErrStackFromException(e);
            // When no frame belongs to com.zalmevel, the message is kept but the method returns
            // before the stack text and before the warn log.
            if (stack == null) {
                return outErrorCode;
            }
            //错误的类名称
            outErrorCode.setErrorClassName(stack.getFileName());
            //错误的全类名路径
            outErrorCode.setErrorClassPath(stack.getClassName());
            //出错的行数
            outErrorCode.setErrorLineNum(stack.getLineNumber());

            // The full stack text, causes included, is stored only when a com.zalmevel frame was
            // found.
            outErrorCode.setStackContext(ExceptionUtils.getStackTrace(e));
        }

        log.warn(outErrorCode.toString());
        return outErrorCode;
    }

    /**
     * 解析占位符
     *
     * @param context  错误码映射
     * @param args     传递参数占位符
     * @return

     */
    private static String replacePlaceholder(String context, Object... args) {
        if (context == null) {
            return null;
        }

        char[] chars = context.toCharArray();
        // isRecord is true right after a '{', so the next character decides whether the pair is a
        // placeholder.
        boolean isRecord = false;
        StringBuilder replaceBuilder = new StringBuilder();
        int argsNumPoint = 0;
        for (int i = 0; i < chars.length; i++) {
            char currentChar = chars[i];

            if (isRecord) {
                isRecord = false;
                // Only the exact pair {} consumes an argument, taken in order. Once the arguments
                // run out, further pairs stay as literal text: "user {} in {}" with ("bob") gives
                // "user bob in {}".
                if (currentChar == '}' && argsNumPoint < args.length) {
                    // A null argument uses up its slot but inserts nothing, so "a{}b" with (null)
                    // gives "ab".
                    if (args[argsNumPoint] == null) {
                        argsNumPoint++;
                    } else {
                        replaceBuilder.append(args[argsNumPoint++].toString());
                    }
                } else {
                    // Any other character after '{' is kept together with the brace, so "{0}"
                    // stays "{0}".
                    replaceBuilder.append('{').append(chars[i]);
                }
            } else if (currentChar != '{') {
                replaceBuilder.append(chars[i]);
            } else {
                isRecord = true;
            }
        }
        // Encoding to UTF-8 and decoding back gives the same text for any string without unpaired
        // surrogates.
        return new String(replaceBuilder.toString().getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    public static String unicodeToString(String str) {
        Charset set = StandardCharsets.UTF_16;
        Matcher m = PATTERN.matcher(str);
        int start = 0;
        int start2 = 0;
        StringBuilder sb = new StringBuilder();
        // start marks the end of the previous match, so the literal text between matches is copied
        // before each decoded character.
        while (m.find(start)) {
            start2 = m.start();
            if (start2 > start) {
                String seg = str.substring(start, start2);
                sb.append(seg);
            }
            String code = m.group(1);
            int i = Integer.valueOf(code, 16);
            byte[] bb = new byte[4];
            bb[0] = (byte) (i >> 8 & 0xFF);
            bb[1] = (byte) (i & 0xFF);
            ByteBuffer b = ByteBuffer.wrap(bb);
            sb.append(String.valueOf(set.decode(b)).trim());
            start = m.end();
        }
        // Copies whatever text follows the last escape.
        start2 = str.length();
        if (start2 > start) {
            String seg = str.substring(start, start2);
            sb.append(seg);
        }
        return sb.toString();

    }

    /**
     * 生成默认的警报信息
     *
     * @param e Exception
     * @return

     */
    public static OutErrorCode buildDefaultOutErrorCode(Throwable e) {
        // A null throwable, or one with no frames, yields a fixed UNKNOWN record that is neither
        // logged nor saved.
        if (e == null || e.getStackTrace() == null || e.getStackTrace().length == 0) {
            OutErrorCode unknown = new OutErrorCode("000000000");
            unknown.setName("UNKNOWN");
            unknown.setContext("未知错误");
            return unknown;
        }
        // This is null when no frame belongs to com.zalmevel. The stack fields and stack text then
        // stay unset, but the code is still logged and saved.
        StackTraceElement stack = getRootErrStackFromException(e);
        // Unlike toOutCode, this path makes no PropertiesUtil lookup and sets no trace id; the
        // code, name and context are fixed.
        OutErrorCode outErrorCode = new OutErrorCode();
        outErrorCode.setCode("000000001");
        outErrorCode.setName("SYSTEM_ERROR");
        outErrorCode.setContext("系统错误");
        outErrorCode.setErrorDomain(applicationName);
        outErrorCode.setIp(localIp);
        outErrorCode.setErrorMessage(e.getMessage());

        if (stack != null) {
            outErrorCode.setErrorClassName(stack.getFileName());
            outErrorCode.setErrorClassPath(stack.getClassName());
            outErrorCode.setErrorLineNum(stack.getLineNumber());
            outErrorCode.setStackContext(ExceptionUtils.getStackTrace(e));
        }

        // Logged at error with the throwable on every path past the first check, even when no
        // com.zalmevel frame was found.
        log.error("default errorcode context : [{}]", e.getMessage(), e);

        // Among these builders, only this one calls save and show, after all fields are set.
        outErrorCode.save().show();

        return outErrorCode;
    }

    /**
     * 获取当前的行栈信息
     *
     * @return
     */
    private static StackTraceElement getStackInfo() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // 0 getStackTrace   1 本方法   2 toOutCode   3 调用toOutCode的代码
            if (stackTrace.length < 4) {
                return null;
            }
            // The index holds only while toOutCode calls this method directly and is itself called
            // directly by its user; any extra method in between returns the wrong frame.
            return stackTrace[3];
        } catch (Throwable e) {
            // Any failure while reading the stack is logged and treated as no location.
            log.error("get stack info is err, cause by {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * 获取异常栈真正的错误信息
     *
     * @param ex
     * @return
     */
    private static StackTraceElement getRootErrStackFromException(Throwable ex) {
        if (ex == null || ex.getStackTrace() == null) {
            return null;
        }
        // Only the given throwable's own frames are searched, starting where it was created; the
        // frames of its causes are not. The prefix also matches any package whose name merely
        // begins with com.zalmevel.
        for (StackTraceElement stackTraceElement : ex.getStackTrace()) {
            if (stackTraceElement != null && stackTraceElement.getClassName().startsWith("com.zalmevel")) {
                return stackTraceElement;
            }
        }
        return null;
    }
}
