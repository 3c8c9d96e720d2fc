package com.lanmeren.trinity.export.vo.resource;

public class RoleResource extends ResourceUtil {
}
