/*
 * A serializable holder with private fields and no accessors. Its values can only be set or read
 * through reflection-based mapping or Java serialization.
 */
package com.qualemex.app.wsgs.models;

import java.io.Serializable;

/**
 * 最近一次提交的报名信息，字段与报名三步提交的参数同名。
 */
public class ApplyInfo implements Serializable {
    private String cnname, sex, mobile, age, country, nativePlace, cardType, cardNum;
    private String jobCompany, school, address;
    private String guardianRelate, guardianName, guardianCardType, guardianCardNum;
    private String image0, image1, image2, video;
    private String likeSinger, likeSong, singerCond, singerVoteCond, signReason;
}
