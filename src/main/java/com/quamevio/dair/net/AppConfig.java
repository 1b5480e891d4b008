/*
 * Picks an environment once, when the class is first loaded: the static block calls init, which
 * switches on CONFIG_TYPE to run the test or production setup.
 */
package com.quamevio.dair.net;

public class AppConfig {

    private static final int TEST = 0;      //测试环境
    private static final int PRO = 1;       //生产环境
    public static final int CONFIG_TYPE = PRO;


    static {
        init();
    }

    private static void init() {
        switch (CONFIG_TYPE) {
            case TEST:
                initTest();
                break;
            case PRO:
                initPro();
                break;
            default:
        }
    }

    private static void initTest() {

    }

    private static void initPro() {

    }

}
