/*
 * Lists the service registration modes and checks which one is active by reading the system
 * property REGISTER_MODE_SYS_KEY. Each check compares the constant's stored string with that
 * property, so an unset property matches no mode.
 */
package com.zalmevel.framework.common.constant;

/**
 * @Description 注册模式常量声明, <font color="red">该枚举类不允许引用任何其他的类（包括包中的其他类信息）</font>
 */
public enum RegisterMode {

    /**
     * 注册实例，一个接口多个IP
     */
    INSTANCE("instance"),

    /**
     * 注册接口，一个接口一个key
     */
    INTERFACE("interface"),

    /**
     * 全部注册，同时注册接口和实例
     */
    ALL("all"),

    /**
     * 不注册服务
     */
    NONE("none")
    ;

    /**
     * 注册模式设置的系统属性key值
     */
    public final static String REGISTER_MODE_SYS_KEY = "weaver.framework.registrycenter.registermode";

    RegisterMode(String mode) {
        this.model = mode;
    }

    private String model;

    public static boolean isInterface() {
        return INTERFACE.getModel().equals(System.getProperty(REGISTER_MODE_SYS_KEY));
    }

    public static boolean isInstance() {
        return INSTANCE.getModel().equals(System.getProperty(REGISTER_MODE_SYS_KEY));
    }

    public static boolean isAll() {
        return ALL.getModel().equals(System.getProperty(REGISTER_MODE_SYS_KEY));
    }

    /**
     * Compares against the given string instead of the property. Null or any other string gives
     * false, and the match is case-sensitive, so "NONE" does not count as none.
     */
    public static boolean isNone(String none) {
        return NONE.getModel().equals(none);
    }

    public static boolean isNone() { return isNone(System.getProperty(REGISTER_MODE_SYS_KEY)); }

    public String getModel() {
        return model;
    }
}
