package com.lanmeren.trinity.export.vo.resource;

public class UserResource extends ResourceUtil {
}
