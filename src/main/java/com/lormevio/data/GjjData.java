package com.lormevio.data;

import java.io.Serializable;

/**
 * 旧版查询页传入的公积金数据
 */
public class GjjData implements Serializable {
}
