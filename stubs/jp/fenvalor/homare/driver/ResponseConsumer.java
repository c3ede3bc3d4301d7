/*
 * Stand-in for the rendering engine's API (not in this repository): a
 * builder that also takes the conversion's messages.
 */
package jp.fenvalor.homare.driver;

import java.io.IOException;

import jp.fenvalor.rsr.RandomBuilder;

public interface ResponseConsumer extends RandomBuilder {
    public void message(short messageCode, String[] args) throws IOException;
}
