/*
 * Carries an IabResult through a throw, with its message as the exception message, so a catcher
 * can return the original result.
 */
package jp.valdefen.iab;

/**
 * A billing operation that failed, with its result.
 */
public class IabException extends Exception {
  private final IabResult result;

  public IabException(IabResult result) {
    super(result.getMessage());
    this.result = result;
  }

  public IabResult getResult() {
    return result;
  }
}
