package com.lanmeren.trinity.export.vo.resource;

public class WorkingCalendarResource extends ResourceUtil {
}
