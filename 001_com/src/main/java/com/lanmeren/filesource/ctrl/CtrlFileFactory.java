package com.lanmeren.filesource.ctrl;

import java.io.File;

/**
 * This is <code>CtrlFileFactory</code> implementation class.<br>
 * this factory is used to construct a <code>CtrlFileHandler</code> object.<br>
 * Please follow below example to instantiate a new <code>CtrlFileHandler</code>
 * object.<br>
 * <br>
 * 
 * <pre>
 * CtrlFileHandler handler = CtrlFileFactory.createFactory()
 *            .impl(&quot;a.b.c.d.implementation class name&quot;).newCtrlFileHandlerInstance(ctrlFile);
 * handler.doProcessControlFile(receiveFileLog, bypassNsfEmptyException,
 *            consoleOutputStringBuilder);
 * processError = handler.hasProcessError();
 * list = handler.getCtrlFileRecords();
 * </pre>
 */
public class CtrlFileFactory {

  /**
   * Stays null until impl() is called; newCtrlFileHandlerInstance rejects a null or empty name.
   */
  private String implClassName;

  /**
   * static factory method
   * 
   * @return new created object.
   */
  public static CtrlFileFactory createFactory() {
    return new CtrlFileFactory();
  }

  /**
   * Private, so instances come only from createFactory().
   */
  private CtrlFileFactory() {
    super();
  }

  /**
   * set the name of implementation class that implemented
   * <code>CtrlFileHandler</code> interface
   * 
   * @param implmentationClassName
   *            the full name of implementation class.
   * @return this object.
   */
  public CtrlFileFactory impl(String implmentationClassName) {
    // Returns this for chaining; a later call replaces the name, so one factory can build
    // different handlers.
    implClassName = implmentationClassName;
    return this;
  }

  /**
   * instantiate implementation class.
   * 
   * @param ctrlFile
   *            the source control file.
   * @return a <code>CtrlFileHandler</code> instance.
   * @throws CtrlFileFailedException
   *             if cannot initial the new instance.
   */
  public CtrlFileHandler newCtrlFileHandlerInstance(File ctrlFile) throws CtrlFileFailedException {
    // Both arguments are checked before any class loading, so a missing setting fails without
    // touching the class path.
    if ((null == implClassName) || "".equals(implClassName))
      throw new CtrlFileFailedException("implementation class is not set.");
    if (null == ctrlFile)
      throw new CtrlFileFailedException("Control file is not given.");
    // load impl class
    Class<?> clz = null;
    Object instance = null;
    try {
      // Class.forName resolves the name with this class's loader, so the handler's library must be
      // visible to it.
      clz = Class.forName(implClassName);
    } catch (ClassNotFoundException e) {
      throw new CtrlFileFailedException("unknown implementation class [" + implClassName
          + "]. Please ensure java library is located at correct path.", e);
    }
    try {
      // Needs an accessible no-argument constructor; any failure here ends in the generic catch
      // below.
      instance = clz.newInstance();
      CtrlFileHandler rtvObj = CtrlFileHandler.class.cast(instance);
      rtvObj.setCtrlFile(ctrlFile);
      return rtvObj;
    } catch (ClassCastException e) {
      throw new CtrlFileFailedException("cannot instantiate given implementation class ["
          + implClassName + "]. Please ensure target is implemented correct interface.", e);
    } catch (Exception e) {
      throw new CtrlFileFailedException("cannot instantiate given implementation class ["
          + implClassName + "]", e);
    }
  }

}
