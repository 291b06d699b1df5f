/*
 * Runs the import smart service through SmartServiceStart with name=value inputs and checks the
 * status string it returns. Meanwhile, a log4j appender records the messages logged by
 * ImportApplicationSmartService. The appender is added before each test and removed after it, and
 * log is an instance field, so each test reads only its own messages. The tests cover a successful
 * deployment, a file that is not a package, a missing document, a missing script path and a script
 * that floods its error stream, and check that the password never reaches the log.
 */
package com.zenlalor.plugins.iacd.importapplication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.host.SmartServiceStart;
import com.torneno.suiteapi.content.ContentServiceImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportApplicationSmartServiceTest {
  /**
   * The tests search the captured log for this exact text to prove it is never written out.
   */
  private static final String PASSWORD = "s3cret-Pa55";
  /**
   * Every failure case below must return exactly this string, with DocId 0.
   */
  private static final String FAILED = "{\"Status\" : \"Failed\",\"DocId\" : \"0\"}";
  private final List<String> log = new ArrayList<>();
  /**
   * Only each event's message text is kept, and since no layout is required, none has to be
   * configured.
   */
  private final AppenderSkeleton appender = new AppenderSkeleton() {
    @Override
    protected void append(LoggingEvent event) {
      log.add(String.valueOf(event.getMessage()));
    }

    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
      return false;
    }
  };

  @BeforeEach
  void listen() {
    Logger.getLogger(ImportApplicationSmartService.class).addAppender(appender);
  }

  @AfterEach
  void stopListening() {
    Logger.getLogger(ImportApplicationSmartService.class).removeAppender(appender);
  }

  private String deploy(String packageFile) throws Exception {
    // The script directory is stubs and the other inputs are fixed, so only the package argument
    // changes between calls.
    return SmartServiceStart.run(new ContentServiceImpl(), "scriptPath=stubs", "appianURL=http://localhost:8080/",
        "userName=Administrator", "password=" + PASSWORD, "applicationZipId=@" + packageFile, "appUUID=app-1");
  }

  @Test
  void deploysAPackageAndReturnsTheLogDocumentTheScriptNamed() throws Exception {
    String output = deploy("example/example-package.zip");

    // The document id is read from the URL in the log, and the success output must carry the same
    // id.
    Matcher url = Pattern.compile("URL: http://localhost:8080/suite/doc/(\\d+)").matcher(String.join("\n", log));
    assertTrue(url.find(), String.join("\n", log));
    assertEquals("{\"Status\" : \"Success\",\"DocId\" : \"" + url.group(1) + "\"}", output);
    // The password argument must appear masked as six asterisks.
    assertTrue(log.stream().anyMatch(line -> line.contains("-password ******")), String.join("\n", log));
    assertFalse(log.stream().anyMatch(line -> line.contains(PASSWORD)), "the password reached the log");
  }

  @Test
  void anErrorOfTheScriptFailsTheDeployment(@TempDir Path dir) throws Exception {
    Path notAPackage = Files.write(dir.resolve("notes.txt"), "not a package".getBytes("UTF-8"));

    assertEquals(FAILED, deploy(notAPackage.toString()));
    assertFalse(log.stream().anyMatch(line -> line.contains(PASSWORD)), "the password reached the log");
  }

  @Test
  void aMissingDocumentOrNoScriptPathFailsTheDeployment() throws Exception {
    // Id 999 names no document, so the run must fail.
    assertEquals(FAILED, SmartServiceStart.run(new ContentServiceImpl(), "scriptPath=stubs", "appianURL=http://localhost:8080/",
        "userName=Administrator", "password=" + PASSWORD, "applicationZipId=999"));
    // without a script path the script is looked up on the PATH, where there is none
    assertEquals(FAILED, SmartServiceStart.run(new ContentServiceImpl(), "appianURL=http://localhost:8080/",
        "userName=Administrator", "password=" + PASSWORD));
  }

  @Test
  void aScriptThatWritesMuchToItsErrorStreamEndsAndFails(@TempDir Path dir) throws Exception {
    // The script writes 300000 x characters to standard error and then prints Status: Complete,
    // yet the result must still be FAILED.
    Path script = Files.write(dir.resolve("deploy-application.sh"),
        "#!/bin/sh\nhead -c 300000 /dev/zero | tr '\\0' x >&2\necho 'Status: Complete'\n".getBytes("UTF-8"));
    assertTrue(script.toFile().setExecutable(true));

    // The preemptive timeout fails the test if the run has not returned within 30 seconds, instead
    // of letting it hang.
    String output = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> SmartServiceStart.run(new ContentServiceImpl(),
        "scriptPath=" + dir, "appianURL=http://localhost:8080/", "userName=Administrator", "password=" + PASSWORD));
    assertEquals(FAILED, output);
  }
}
