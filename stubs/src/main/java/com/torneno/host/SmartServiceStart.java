/* Stand-in for the server platform (not part of ix): the start of the smart-service plug-in, the process engine's part
 * and no more. It stores the given files as documents in the stand-in ContentService, creates
 * ImportApplicationSmartService as the engine does, sets its inputs from the command line (NAME=VALUE; a value @FILE
 * stores FILE as a document and gives its id), calls run() and prints getOutput(). */
package com.torneno.host;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentOutputStream;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.ContentServiceImpl;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.zenlalor.plugins.iacd.importapplication.ImportApplicationSmartService;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.apache.commons.io.FilenameUtils;

public final class SmartServiceStart {
  private SmartServiceStart() {
  }

  public static void main(String[] args) throws Exception {
    System.out.println(run(new ContentServiceImpl(), args));
  }

  /** Runs the smart service with the inputs NAME=VALUE and returns its output. */
  public static String run(ContentService contentService, String... inputs) throws Exception {
    ImportApplicationSmartService service = new ImportApplicationSmartService(new SmartServiceContext() {
    }, contentService);
    for (String input : inputs) {
      String name = input.substring(0, Math.max(0, input.indexOf('=')));
      String value = input.substring(input.indexOf('=') + 1);
      Method setter = inputSetter(name);
      Class<?> type = setter.getParameterTypes()[0];
      setter.invoke(service, type == Long.class ? (value.startsWith("@") ? store(contentService, value.substring(1)) : Long.valueOf(value))
          : type == Boolean.class ? Boolean.valueOf(value) : value);
    }
    service.run();
    return service.getOutput();
  }

  private static Method inputSetter(String name) {
    for (Method method : ImportApplicationSmartService.class.getMethods()) {
      if (method.isAnnotationPresent(Input.class) && method.getAnnotation(Name.class).value().equals(name)) {
        return method;
      }
    }
    throw new IllegalArgumentException("No input named " + name);
  }

  private static Long store(ContentService contentService, String path) throws Exception {
    File file = new File(path);
    Document document = new Document(ContentConstants.KNOWLEDGE_ROOT, FilenameUtils.getBaseName(file.getName()),
        FilenameUtils.getExtension(file.getName()));
    try (ContentOutputStream out = contentService.upload(document, ContentConstants.UNIQUE_NONE)) {
      Files.copy(file.toPath(), out);
      return out.getContentId();
    }
  }
}
