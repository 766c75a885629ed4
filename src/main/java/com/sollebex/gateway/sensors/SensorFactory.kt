/*
 * Turns a raw BLE advertisement plus the device name into a typed sensor reading.
 * parseAdvertisement walks the advertisement's length-type-data structures and returns the first
 * one whose markers, size and, for some types, name fit a known sensor type, paired with that
 * structure's data bytes. matchRecord adds a name check for most types. createMeasurement and
 * detectType build on matchRecord, while createMeasurementOfType calls parseAdvertisement
 * directly. Each of these maps the detected type to the class that decodes the data, or gives null
 * or UNKNOWN when nothing fits.
 */
package com.sollebex.gateway.sensors

import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.models.SensorReading

class SensorFactory {
	companion object {
		/**
		 * Each structure is a length byte, a type byte and length - 1 data bytes, because the
		 * length counts the type byte. For example, with 02 01 06 03 FF ..., the first structure
		 * is type 0x01 with one data byte, and the walk moves on to index 3. The first structure
		 * that matches wins, so the order of the checks below decides between types that share
		 * markers.
		 */
		private fun parseAdvertisement(advertisement: ByteArray, name: String?): Pair<SensorType, ByteArray>? {
			var p = 0
			while (p < advertisement.size) {
				val rl = advertisement[p]
				// A zero length ends the scan, so nothing after it is examined.
				if (rl == 0.toByte()) {
					return null
				}
				val r_length = rl.toUByte().toInt()
				// A structure that claims more bytes than remain stops the whole parse with null
				// instead of reading past the end.
				if (p + 1 + r_length > advertisement.size) {
					return null
				}
				val r_type = advertisement[p+1].toUByte().toInt()

				// This drops the length and type bytes. For a length of 1 the record is empty, and
				// every size check below fails.
				val record = advertisement.copyOfRange(p + 2, p + 2 + r_length - 1)

				// RuuviTag
				if (r_type == 0xFF && record.size >= 3 && record[0].toUByte().toInt() == 0x99
					&& record[1].toInt() == 0x04) {

					// Only formats 3 and 5 are accepted, the two that RuuviTagMeasurement decodes.
					// Other formats are logged, and the walk moves on to the next structure.
					if (record[2].toInt() == 3 || record[2].toInt() == 5) {
						return Pair(SensorType.RUUVITAG, record)
					} else {
						AppLogger.debug("MeasurementFactory", "Unsupported RuuviTag firmware found: ${record[2].toInt()}")
					}
				} else {
					// These two checks stand apart from the chain below. A name match whose record
					// fails isValid falls through to the remaining checks on the same structure.
					if (r_type == 0xFF && record.size == 9 && SpsDecoder.matcher.matches(name)) {
						if (SpsDecoder.matcher.isValid(record))
							return Pair(SensorType.IBS_TH1, record)
					}

					if (r_type == 0xFF && record.size == 9 && TpsDecoder.matcher.matches(name)) {
						if (TpsDecoder.matcher.isValid(record))
							return Pair(SensorType.IBS_P01, record)
					}

					// Xiaomi
					if (r_type == 0x16 && record.size >= 16 && record[0].toUByte()
							.toInt() == 0x95 && record[1].toUByte().toInt() == 0xFE
					) {
						// The first isValid that accepts the record decides the Xiaomi type. A
						// record none of them accepts is logged, and the walk continues.
						if (XiaomiMijiaReading.isValid(record)) {
							return Pair(SensorType.XIAOMI_MIJIA, record)
						} else if (FlowerCareMeasurement.isFlowerCareRecord(record)) {
							return Pair(SensorType.MIFLORA, record)
						} else if (PlantSensorModel.isValid(record)) {
							return Pair(SensorType.XIAOMI_ROPOT, record)
						} else if (XiaomiLywsd02Reading.isValid(record)) {
							return Pair(SensorType.XIAOMI_LYWSD02, record)
						} else {
							AppLogger.debug("MeasurementFactory", "Unsupported Xiaomi sensor found: ${name}")
						}
						// Qingping
					} else if (r_type == 0x16 && record.size >= 12
							&& record[0].toUByte().toInt() == 0xcd && record[1].toUByte().toInt() == 0xFD) {
							// The Qingping markers alone are not enough, because the device name
							// must also match.
							if (QingpingCgg1Measurement.isQingpingName(name))
								return Pair(SensorType.QINGPING_CGG1, record)
							else
								AppLogger.debug("MeasurementFactory", "Unsupported Qingping sensor found: ${name}")

						// Tempo Disc
					} else if (r_type == 0xFF && record.size >= 3 && record[0].toUByte()
							.toInt() == 0x33 && record[1].toUByte().toInt() == 0x01
					) {
						// Byte 2 selects among the three Tempo Disc reading classes, and any other
						// value is logged.
						if (record[2].toInt() == 13) {
							return Pair(SensorType.TEMPO_DISC_TEMPERATURE, record)
						} else if (record[2].toInt() == 23) {
							return Pair(SensorType.TEMPO_DISC_3_IN_1, record)
						} else if (record[2].toInt() == 27) {
							return Pair(SensorType.TEMPO_DISC_4_IN_1, record)
						} else {
							AppLogger.debug(
								"MeasurementFactory",
								"Unsupported Tempo Disc firmware found: ${record[2].toInt()}"
							)
						}
					} else if (r_type == 0xff && (record.size == 4|| record.size == 7) && SensorPushReading.isValid(record)) {

						// Only 4- or 7-byte records that SensorPushReading.isValid accepts reach
						// here, with no name check. matchRecord adds that check afterwards.
						return Pair(SensorType.SENSORPUSH, record)

					// Govee
					} else if (r_type == 0xff && record.size >= 3 && record[0].toUByte().toInt() == 0x88
						&& record[1].toUByte().toInt() == 0xEC) {
						// These marker bytes are shared, so the device name picks the model, tried
						// in the order H5075, H5072, H5074.
						if (H5075Decoder.matcher.matches(name))
							return Pair(SensorType.GOVEE_H5075, record)
						else if (H5072Decoder.matcher.matches(name))
							return Pair(SensorType.GOVEE_H5072, record)
						else if (H5074Decoder.helpers.matches(name))
							return Pair(SensorType.GOVEE_H5074, record)
						else
							AppLogger.debug("MeasurementFactory", "Unsupported Govee sensor found: ${name}")
					}
				}

				// This skips the length byte plus the bytes it counts, landing on the next
				// structure's length byte.
				p += r_length + 1
			}

			// This is reached when the structures end exactly at the array's end without a match.
			return null
		}

		/**
		 * Returns the parsed pair only if the name fits its type. RuuviTag and Tempo Disc types
		 * pass through the else branch without a name check.
		 */
		private fun matchRecord(measurement: MeasurementDataModel): Pair<SensorType, ByteArray>? {
			// Types with a name check are only accepted if the device name fits
			return parseAdvertisement(measurement.record, measurement.name)?.let {
				when (it.first) {
					SensorType.IBS_TH1 -> if (SpsDecoder.matcher.matches(measurement.name)) it else null
					SensorType.XIAOMI_MIJIA -> if (XiaomiMijiaReading.matches(measurement.name)) it else null
					SensorType.SENSORPUSH -> if (SensorPushReading.matches(measurement.name)) it else null
					SensorType.MIFLORA -> if (FlowerCareMeasurement.isFlowerCareName(measurement.name)) it else null
					SensorType.QINGPING_CGG1 -> if (QingpingCgg1Measurement.isQingpingName(measurement.name)) it else null
					SensorType.XIAOMI_ROPOT -> if (PlantSensorModel.matches(measurement.name)) it else null
					SensorType.XIAOMI_LYWSD02 -> if (XiaomiLywsd02Reading.matches(measurement.name)) it else null
					SensorType.IBS_P01 -> if (TpsDecoder.matcher.matches(measurement.name)) it else null
					SensorType.GOVEE_H5075 -> if (H5075Decoder.matcher.matches(measurement.name)) it else null
					SensorType.GOVEE_H5072 -> if (H5072Decoder.matcher.matches(measurement.name)) it else null
					SensorType.GOVEE_H5074 -> if (H5074Decoder.helpers.matches(measurement.name)) it else null
					else -> it
				}
			}
		}

		fun createMeasurement(measurement: MeasurementDataModel): SensorReading? {
			// No match or a failed name check gives null before any decoder is built.
			val typed = matchRecord(measurement) ?: return null

			// This returns null if no matching type could be found
			return when(typed.first) {
				// parseAdvertisement never returns UNKNOWN or RUUVITAG_DEPRECATED, but the when
				// must list every SensorType, and both give null here.
				SensorType.UNKNOWN -> null
				SensorType.RUUVITAG -> RuuviTagMeasurement(measurement, typed.second)
				SensorType.IBS_TH1 -> SpsDecoder(measurement, typed.second)
				SensorType.XIAOMI_MIJIA -> XiaomiMijiaReading(measurement, typed.second)
				SensorType.SENSORPUSH -> SensorPushReading(measurement, typed.second)
				SensorType.MIFLORA -> FlowerCareMeasurement(measurement, typed.second)
				SensorType.QINGPING_CGG1 -> QingpingCgg1Measurement(measurement, typed.second)
				SensorType.TEMPO_DISC_TEMPERATURE -> TemperatureBatteryReading(measurement, typed.second)
				SensorType.TEMPO_DISC_3_IN_1 -> TemperatureHumidityBatteryReading(
					measurement,
					typed.second
				)
				SensorType.TEMPO_DISC_4_IN_1 -> TemperatureHumidityPressureReading(
					measurement,
					typed.second
				)
				SensorType.XIAOMI_ROPOT -> PlantSensorModel(measurement, typed.second)
				SensorType.XIAOMI_LYWSD02 -> XiaomiLywsd02Reading(measurement, typed.second)
				SensorType.RUUVITAG_DEPRECATED -> null
				SensorType.IBS_P01 -> TpsDecoder(measurement, typed.second)
				SensorType.GOVEE_H5075 -> H5075Decoder(measurement, typed.second)
				SensorType.GOVEE_H5072 -> H5072Decoder(measurement, typed.second)
				SensorType.GOVEE_H5074 -> H5074Decoder(measurement, typed.second)
			}
		}

		fun createMeasurementOfType(type: SensorType, measurement: MeasurementDataModel): SensorReading? {
			// Skips matchRecord's name re-check. Only the first matching structure is compared
			// with the requested type, so a later structure of that type is never reached.
			val typed = parseAdvertisement(measurement.record, measurement.name) ?: return null
			if (typed.first != type) return null

			// This returns null if no matching type could be found
			return when(typed.first) {
				SensorType.UNKNOWN -> null
				SensorType.RUUVITAG -> RuuviTagMeasurement(measurement, typed.second)
				SensorType.IBS_TH1 -> SpsDecoder(measurement, typed.second)
				SensorType.XIAOMI_MIJIA -> XiaomiMijiaReading(measurement, typed.second)
				SensorType.SENSORPUSH -> SensorPushReading(measurement, typed.second)
				SensorType.MIFLORA -> FlowerCareMeasurement(measurement, typed.second)
				SensorType.QINGPING_CGG1 -> QingpingCgg1Measurement(measurement, typed.second)
				SensorType.TEMPO_DISC_TEMPERATURE -> TemperatureBatteryReading(measurement, typed.second)
				SensorType.TEMPO_DISC_3_IN_1 -> TemperatureHumidityBatteryReading(
					measurement,
					typed.second
				)
				SensorType.TEMPO_DISC_4_IN_1 -> TemperatureHumidityPressureReading(
					measurement,
					typed.second
				)
				SensorType.XIAOMI_ROPOT -> PlantSensorModel(measurement, typed.second)
				SensorType.XIAOMI_LYWSD02 -> XiaomiLywsd02Reading(measurement, typed.second)
				SensorType.RUUVITAG_DEPRECATED -> RuuviTagMeasurement(measurement, typed.second)
				SensorType.IBS_P01 -> TpsDecoder(measurement, typed.second)
				SensorType.GOVEE_H5075 -> H5075Decoder(measurement, typed.second)
				SensorType.GOVEE_H5072 -> H5072Decoder(measurement, typed.second)
				SensorType.GOVEE_H5074 -> H5074Decoder(measurement, typed.second)
			}
		}

		fun detectType(measurement: MeasurementDataModel): SensorType {
			// UNKNOWN covers both having no matching structure and having a match whose name check
			// failed.
			return matchRecord(measurement)?.first ?: SensorType.UNKNOWN
		}
	}
}
