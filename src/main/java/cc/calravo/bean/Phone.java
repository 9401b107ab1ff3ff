package cc.calravo.bean;

/**
 * 联系人详情中的phone类
 */
public class Phone {

}
