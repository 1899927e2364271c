# coding: utf-8
# Фоновый мониторинг терминала: состояние, которое ведут сканер и связь с Windows
# (их в этом репозитории нет), и вызовы, которыми его читает MonitorService.
import json
import threading

lock = threading.Lock()
owner = None        # запуск сервиса, который держит мониторинг
enabled = True      # сканирование включено
linked = False      # телефон получает сканер Windows
offline = False     # связи с Windows сейчас нет
stop_reason = None  # почему закончился доступ к мониторингу
events = []         # сигналы: {"title": ..., "text": ..., "route": ... или None}


def mobile_background(on, run):
    # Новый запуск перенимает мониторинг; старый отпускает его, только пока держит сам.
    global owner
    with lock:
        if on:
            owner = run
        elif owner == run:
            owner = None


def mobile_alerts():
    global events
    with lock:
        data = {"running": owner is not None and stop_reason is None,
                "offline": offline, "enabled": enabled, "linked": linked,
                "events": [dict((k, v) for k, v in e.items() if v is not None) for e in events]}
        if stop_reason is not None:
            data["stop_reason"] = stop_reason
        events = []
    return json.dumps(data)
