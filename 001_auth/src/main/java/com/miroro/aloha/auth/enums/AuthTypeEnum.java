package com.miroro.aloha.auth.enums;

/**
 * Lists the three authentication kinds, token, signature and access token, each tied to a byte
 * code from 1 to 3.
 */
public enum  AuthTypeEnum {
  /**
   * token认证
   */
  TOKEN((byte)1),
  /**
   * 签名认证
   */
  SIGN((byte) 2),
  /**
   * access-token认证
   */
  ACCESS_TOKEN((byte)3),
  ;
  private byte authType;

  AuthTypeEnum(byte authType) {
    this.authType = authType;
  }

  public byte getAuthType() {
    return authType;
  }
}
