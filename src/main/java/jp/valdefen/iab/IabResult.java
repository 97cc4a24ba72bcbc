/*
 * Pairs a service response code with a message. Only 0 counts as success, so every other code,
 * including the helper's own negative ones, is a failure.
 */
package jp.valdefen.iab;

/**
 * The outcome of a billing operation: the billing service's response code and a message.
 */
public class IabResult {
  private final int response;
  private final String message;

  public IabResult(int response, String message) {
    this.response = response;
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  public boolean isSuccess() {
    return response == 0;
  }

  public boolean isFailure() {
    return !isSuccess();
  }
}
