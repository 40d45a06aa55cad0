/*
 * Checks that HttpTask.addParam values are percent-encoded into the request URI's query, and that
 * every added pair is sent.
 */
package me.lorlato.sdk.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parameters added to a task go out in its request. */
@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {

  @Test
  public void addedParamsAreSentInTheQuery() {
    HttpTask task = new HttpTask(null, "http://127.0.0.1/promos").addParam("name", "a b&c");
    // A space becomes %20 and & becomes %26, so the value cannot break the query into extra pairs.
    assertEquals("http://127.0.0.1/promos?name=a%20b%26c", task.createRequest().getURI().toString());
    task.addParam("age", "31");
    assertEquals(2, task.createRequest().getURI().getRawQuery().split("&").length);
  }
}
