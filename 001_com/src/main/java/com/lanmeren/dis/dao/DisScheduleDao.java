/*
 * Reads, inserts, updates and deletes schedule records; queryByPk finds one record by its uuid.
 */
package com.lanmeren.dis.dao;

import com.lanmeren.dis.dao.dto.DisSchedule;

import java.util.List;

/**
 * The disschedule table.
 */
public interface DisScheduleDao {

	List<DisSchedule> queryAll();

	DisSchedule queryByPk(String uuid);

	void insert(DisSchedule disSched);

	void delete(DisSchedule disSched);

	void update(DisSchedule jobSched);
}
