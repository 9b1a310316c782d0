/*
 * Contract for authenticating a request of type T together with its body text.
 */
package com.miroro.aloha.auth.processor;

public interface IAuthProcessor<T> {
  void auth(T request,String body);
}
