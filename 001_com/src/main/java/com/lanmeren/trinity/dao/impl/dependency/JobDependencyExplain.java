/*
 * Evaluates the helper calls of a job dependency rule that is written in jd.X(...) form, and
 * annotates the rule text with each call's result as it goes. Every public method computes a value
 * from the job and dependency fields or from its arguments, then passes that value to replaceRule.
 * replaceRule inserts " : value " after that call's closing parenthesis and strips the call's
 * "jd." prefix. Java evaluates arguments before the enclosing call, so inner calls are annotated
 * first, and replaceRule relies on that order to find the right occurrence. After evaluation,
 * getRuleStepLog returns the annotated text.
 */
package com.lanmeren.trinity.dao.impl.dependency;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class JobDependencyExplain {

  /**
   * Formats a Calendar as yyyyMMdd so the date functions can return an int such as 20240315.
   */
  private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

  private String jobuid;

  private String jobname;

  /**
   * Expected as yyyy-MM-dd, because THISINNUM reads the year, month and day from fixed character
   * positions.
   */
  private String jobtxdate;

  private String depjobuid;

  private String depjobname;

  /**
   * TX parses this at positions 0-4, 5-7 and 8-10 of a yyyy-MM-dd string, and treats the literal
   * text "null" as no date.
   */
  private String depjobtxdate;

  private String depjobstatus;

  private String depjoblaststatus;

  /**
   * Controls whether THIS writes into the rule. Only THISINNUM clears it, and it restores the flag
   * before annotating its own call.
   */
  private boolean replaceFlag = true;

  /**
   * Mutable rule text that each evaluated call edits in place, so the final text depends on the
   * order in which the calls ran.
   */
  private StringBuffer rule;

  public JobDependencyExplain(String jobuid, String jobname, String depjobuid,
      String depjobname, String jobtxdate, String depjobtxdate,
      String depjobstatus, String depjoblaststatus, String rule) {
    this.jobuid = jobuid;
    this.jobname = jobname;
    this.depjobuid = depjobuid;
    this.depjobname = depjobname;
    this.jobtxdate = jobtxdate;
    this.depjobtxdate = depjobtxdate;
    this.depjobstatus = depjobstatus;
    this.depjoblaststatus = depjoblaststatus;
    this.rule = new StringBuffer(rule);
  }

  /**
   * Each of the eight status checks returns true without reading depjobstatus or depjoblaststatus.
   * Each annotates its call with the dependency job name plus ".True", so "jd.S(x)" becomes "S(x)
   * : name.True ".
   */
  public boolean S() {
    replaceRule("jd.S", depjobname + ".True");
    return true;
  }

  public boolean LS() {
    replaceRule("jd.LS", depjobname + ".True");
    return true;
  }

  public boolean F() {
    replaceRule("jd.F", depjobname + ".True");
    return true;
  }

  public boolean D() {
    replaceRule("jd.D", depjobname + ".True");
    return true;
  }

  public boolean R() {
    replaceRule("jd.R", depjobname + ".True");
    return true;
  }

  public boolean W() {
    replaceRule("jd.W", depjobname + ".True");
    return true;
  }

  public boolean SW() {
    replaceRule("jd.SW", depjobname + ".True");
    return true;
  }

  public boolean DW() {
    replaceRule("jd.DW", depjobname + ".True");
    return true;
  }

  /**
   * Returns the first day of txdate's month shifted by offset months, as yyyyMMdd: "2024-03-15"
   * with offset -1 gives 20240201. A non-numeric year or month gives 19000101, which is also
   * written into the rule.
   */
  public int MONBEGIN(String txdate, int offset) {
    Calendar cal = new GregorianCalendar();
    try {
      int year = Integer.parseInt(txdate.substring(0, 4));
      int month = Integer.parseInt(txdate.substring(5, 7));
      cal.set(GregorianCalendar.YEAR, year);
      cal.set(GregorianCalendar.MONTH, month - 1);
      // The day is pinned to 1 before the months are added, so the shift cannot roll over the end
      // of a short month.
      cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
      cal.add(GregorianCalendar.MONTH, offset);
    } catch (NumberFormatException e) {
      replaceRule("jd.MONBEGIN", "19000101");
      return 19000101;
    }

    Integer returnDate = Integer.parseInt(sdf.format(cal.getTime()));

    replaceRule("jd.MONBEGIN", "" + returnDate);
    return returnDate;
  }

  /**
   * Returns the last day of the month reached by adding offset months to txdate. For "2024-01-31"
   * with offset 1, the add clamps to 2024-02-29, then the day is set to that month's maximum,
   * giving 20240229.
   */
  public int MONEND(String txdate, int offset) {
    Calendar cal = new GregorianCalendar();

    try {
      int year = Integer.parseInt(txdate.substring(0, 4));
      int month = Integer.parseInt(txdate.substring(5, 7));
      int day = Integer.parseInt(txdate.substring(8, 10));
      cal.set(GregorianCalendar.YEAR, year);
      cal.set(GregorianCalendar.MONTH, month - 1);
      cal.set(GregorianCalendar.DAY_OF_MONTH, day);
      cal.add(GregorianCalendar.MONTH, offset);
      cal
          .set(GregorianCalendar.DAY_OF_MONTH,
              cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
    } catch (NumberFormatException e) {
      replaceRule("jd.MONEND", "19000101");
      return 19000101;
    }
    Integer returnDate = Integer.parseInt(sdf.format(cal.getTime()));

    replaceRule("jd.MONEND", "" + returnDate);

    return returnDate;
  }

  /**
   * Adds offset days rather than measuring a difference: "2024-03-01" with offset -1 gives
   * 20240229.
   */
  public int DATEDIFF(String txdate, int offset) {
    Calendar cal = new GregorianCalendar();

    try {
      int year = Integer.parseInt(txdate.substring(0, 4));
      int month = Integer.parseInt(txdate.substring(5, 7));
      int day = Integer.parseInt(txdate.substring(8, 10));
      cal.set(GregorianCalendar.YEAR, year);
      cal.set(GregorianCalendar.MONTH, month - 1);
      cal.set(GregorianCalendar.DAY_OF_MONTH, day);
      cal.add(GregorianCalendar.DATE, offset);
    } catch (NumberFormatException e) {
      replaceRule("jd.DATEDIFF", "19000101");
      return 19000101;
    }
    int num = Integer.parseInt(sdf.format(cal.getTime()));
    replaceRule("jd.DATEDIFF", "" + num);
    return num;

  }

  /**
   * Returns the dependency job's tx date as yyyyMMdd and annotates the call with depjobname and
   * that number. A missing dependency uid, or a depjobtxdate equal to "null", yields 19000101.
   */
  public int TX() {
    if (this.depjobuid == null || this.depjobuid.length() < 1) {
      replaceRule("jd.TX", depjobname+".19000101");
      return 19000101;
    } else {
      if("null".equals(depjobtxdate)){
        replaceRule("jd.TX", depjobname + "."+19000101);
        return 19000101;
      }
      Calendar cal = new GregorianCalendar();
      String txdate = this.depjobtxdate;
      try {
        int year = Integer.parseInt(txdate.substring(0, 4));
        int month = Integer.parseInt(txdate.substring(5, 7));
        int day = Integer.parseInt(txdate.substring(8, 10));
        cal.set(GregorianCalendar.YEAR, year);
        cal.set(GregorianCalendar.MONTH, month - 1);
        cal.set(GregorianCalendar.DAY_OF_MONTH, day);
      } catch (NumberFormatException e) {
        return 19000101;
      }
      int num = Integer.parseInt(sdf.format(cal.getTime()));
      replaceRule("jd.TX", depjobname + "." + num);
      return num;
    }
  }

  /**
   * Returns the first day of the week lying offset weeks from txdate, using the default locale's
   * first day of week. With a Sunday start, "2024-03-13" and offset 0 give 20240310.
   */
  public int WEEKBEGIN(String txdate, int offset) {
    Calendar cal = new GregorianCalendar();
    try {
      int year = Integer.parseInt(txdate.substring(0, 4));
      int month = Integer.parseInt(txdate.substring(5, 7));
      int day = Integer.parseInt(txdate.substring(8, 10));
      cal.set(GregorianCalendar.YEAR, year);
      cal.set(GregorianCalendar.MONTH, month - 1);
      cal.set(GregorianCalendar.DAY_OF_MONTH, day);
      // Restates the same date through the week-year, week-of-year and day-of-week fields before
      // the week arithmetic.
      cal.setWeekDate(cal.getWeekYear(), cal.get(Calendar.WEEK_OF_YEAR), cal.get(Calendar.DAY_OF_WEEK));
      cal.add(Calendar.WEEK_OF_YEAR, offset);
      cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
    } catch (NumberFormatException e) {
      replaceRule("jd.WEEKBEGIN", "19000101");
      return 19000101;
    }

    Integer returnDate = Integer.parseInt(sdf.format(cal.getTime()));
    replaceRule("jd.WEEKBEGIN", "" + returnDate);
    return returnDate;
  }

  public int WEEKEND(String txdate, int offset) {
    Calendar cal = new GregorianCalendar();
    try {
      int year = Integer.parseInt(txdate.substring(0, 4));
      int month = Integer.parseInt(txdate.substring(5, 7));
      int day = Integer.parseInt(txdate.substring(8, 10));
      cal.set(GregorianCalendar.YEAR, year);
      cal.set(GregorianCalendar.MONTH, month - 1);
      cal.set(GregorianCalendar.DAY_OF_MONTH, day);
      cal.setWeekDate(cal.getWeekYear(), cal.get(Calendar.WEEK_OF_YEAR), cal.get(Calendar.DAY_OF_WEEK));
      cal.add(Calendar.WEEK_OF_YEAR, offset);
      // The week's last day is Saturday when the locale starts weeks on Sunday, and Sunday
      // otherwise. With a Sunday start, "2024-03-13" and offset 0 give 20240316.
      cal.set(Calendar.DAY_OF_WEEK,
          cal.getFirstDayOfWeek() == Calendar.SUNDAY ? Calendar.SATURDAY : Calendar.SUNDAY);
    } catch (NumberFormatException e) {
      replaceRule("jd.WEEKEND", "19000101");
      return 19000101;
    }
    Integer returnDate = Integer.parseInt(sdf.format(cal.getTime()));
    replaceRule("jd.WEEKEND", "" + returnDate);
    return returnDate;
  }

  /**
   * Returns the job's own tx date as text, or "1900-01-01" when it is null or empty. It annotates
   * the call only while replaceFlag is set.
   */
  public String THIS() {
    if (jobtxdate == null || jobtxdate.equals("")) {
      if (replaceFlag) {
        replaceRule("jd.THIS", jobname + "." + "1900-01-01");
      }
      return "1900-01-01";
    } else {
      if (replaceFlag) {
        replaceRule("jd.THIS", jobname + "." + jobtxdate);
      }
      return jobtxdate;
    }
  }

  // 按照数字传参
  public int MONBEGIN(int txdate, int offset) {
    // Each numeric overload rebuilds yyyy-MM-dd from an eight-digit yyyyMMdd value, so 20240315
    // becomes "2024-03-15". It then delegates to the string overload, which does the annotating.
    String tx = txdate + "";
    String year = tx.substring(0, 4);
    String month = tx.substring(4, 6);
    String day = tx.substring(6, 8);
    return MONBEGIN(year + "-" + month + "-" + day, offset);
  }

  public int DATEDIFF(int txdate, int offset) {
    String tx = txdate + "";
    String year = tx.substring(0, 4);
    String month = tx.substring(4, 6);
    String day = tx.substring(6, 8);
    return DATEDIFF(year + "-" + month + "-" + day, offset);
  }

  public int MONEND(int txdate, int offset) {
    String tx = txdate + "";
    String year = tx.substring(0, 4);
    String month = tx.substring(4, 6);
    String day = tx.substring(6, 8);
    return MONEND(year + "-" + month + "-" + day, offset);
  }

  public int WEEKBEGIN(int txdate, int offset) {
    String tx = txdate + "";
    String year = tx.substring(0, 4);
    String month = tx.substring(4, 6);
    String day = tx.substring(6, 8);
    return WEEKBEGIN(year + "-" + month + "-" + day, offset);
  }

  public int WEEKEND(int txdate, int offset) {
    String tx = txdate + "";
    String year = tx.substring(0, 4);
    String month = tx.substring(4, 6);
    String day = tx.substring(6, 8);
    return WEEKEND(year + "-" + month + "-" + day, offset);
  }

  /**
   * Turns THIS's yyyy-MM-dd text into an int by joining the year, month and day fields.
   * "2024-03-15" becomes 20240315, and the fallback "1900-01-01" becomes 19000101.
   */
  public int THISINNUM() {
    this.replaceFlag = false;// 防止二次替换已替换的值
    String txdate = THIS();
    String year = txdate.substring(0, 4);
    String month = txdate.substring(5, 7);
    String day = txdate.substring(6 + 2, 10);
    int num = Integer.parseInt(year + month + day);
    this.replaceFlag = true;
    replaceRule("jd.THISINNUM", jobname + "." + num);
    return num;
  }

  /**
   * Produces the readable trace after evaluation. replaceAll takes regular expressions, so the dot
   * in "jd\\." is escaped, and THISINNUM is shown as THIS.
   */
  public String getRuleStepLog() {
    String retStr = this.rule.toString();
    retStr = retStr.replaceAll("THISINNUM", "THIS");
    retStr = retStr.replaceAll("jd\\.", "");
    return retStr;
  }

  /**
   * 替换 method为 value
   * @param method
   * @param value
   * @return
   */
  private String replaceRule(String method, String value) {
    // Begins at the first occurrence of the call and takes its argument text, including both
    // parentheses.
    int index1 = rule.indexOf(method + "(");
    int startIndex = rule.indexOf("(", index1);
    int endIndex = this.getEndIndex(this.rule.toString(), startIndex) + 1;
    String innerRule = this.rule.substring(startIndex, endIndex);
    // The argument text may still hold a prefixed THISINNUM or date call. Inner calls finish first
    // and lose their prefix, so such an occurrence encloses the call now being evaluated, and the
    // search moves to the next occurrence. For example, in jd.DATEDIFF(jd.DATEDIFF(x,1),1) the
    // inner call skips past the outer one.
    while (hasInnerMethod(innerRule)) {
      index1 = rule.indexOf(method + "(", startIndex);
      startIndex = rule.indexOf("(", index1);
      endIndex = this.getEndIndex(this.rule.toString(), startIndex) + 1;
      innerRule = this.rule.substring(startIndex, endIndex);
    }
    // The insertion lies to the right of index1, so doing it before the prefix deletion keeps
    // index1 valid.
    rule.insert(endIndex, " : " + value + " ");
    // drop the "jd." prefix
    rule.delete(index1, index1 + 3);

    return rule.toString();
  }

  /**
   * 获得起始startindex的 对应 ')' 索引
   * @param start
   * @return
   */
  private int getEndIndex(String data, int start) {
    // Finds the ')' that matches the '(' at start by tracking nesting depth. For "f(a(b))" with
    // start 1 it returns 6, and for unbalanced text it returns start itself.
    char[] chs = data.toCharArray();
    int deep = 0;// 嵌套层
    for (int i = start; i < chs.length; i++) {
      char c = chs[i];
      // Reached only when start does not point at '(', in which case the first ')' ends the scan.
      if (deep == 0 && c == ')') { // 没有嵌套函数,正常获得 第二个括号时
        return i;
      }
      if (c == '(') {
        deep++;
      } else if (c == ')') {
        // 遇到")" 需要判断是否为嵌套的
        if (deep > 0) {
          deep--;
          if (deep == 0) {
            return i;// 最后一层 获得一次
          }

        }
      }
    }
    return start;
  }

  /**
   * True when the text contains the still-prefixed name of THISINNUM or one of the five date
   * functions, which marks a call not yet annotated.
   */
  private boolean hasInnerMethod(String innerRule) {
    if (innerRule.indexOf("jd.THISINNUM") != -1) {
      return true;
    }
    if (innerRule.indexOf("jd.WEEKEND") != -1) {
      return true;
    }

    if (innerRule.indexOf("jd.WEEKBEGIN") != -1) {
      return true;
    }

    if (innerRule.indexOf("jd.MONEND") != -1) {
      return true;
    }

    if (innerRule.indexOf("jd.DATEDIFF") != -1) {
      return true;
    }

    if (innerRule.indexOf("jd.MONBEGIN") != -1) {
      return true;
    }
    return false;
  }
}
