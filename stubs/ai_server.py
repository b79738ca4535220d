#!/usr/bin/env python3
"""Stand-in for the app's AI servers (the smart plan service and the AI coach), which can't be had
here. One small HTTP server answers both clients' calls on 127.0.0.1, computing every answer from
the request it got:

  POST v1/training-constraints/parse   constraints from the profile's injury and preference texts
  POST v1/training-plans/jobs          starts a job; GET v1/training-plans/jobs/{id} reports it
                                       running once, then completed with a plan built from the
                                       request's availableExercises and weeklyFrequency
  POST v1/coach/workout-review         a review document computed from the sent totals
  POST v1/coach/growth-report          priorities chosen from the sent allowedActions

A request without an "Authorization: Bearer <token>" header gets 401 with a JSON "error".
Usage: python3 stubs/ai_server.py [PORT]   (0 or none: a free port; the first line printed names it)
"""
import json
import re
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

JOBS = {}
INJURIES = {"膝": ("膝关节", ["深蹲", "弓步", "跳"]), "肩": ("肩关节", ["过顶推举"]), "腰": ("腰背", ["硬拉"]),
            "背": ("腰背", ["硬拉"]), "腕": ("腕关节", []), "肘": ("肘关节", [])}
MOVEMENTS = ["深蹲", "硬拉", "跳", "弓步", "卧推", "推举"]
BODY_PARTS = {"胸部": "chest", "背部": "back", "肩部": "shoulders", "股四头肌": "legs", "腘绳肌": "legs",
              "臀部": "glutes", "核心": "core", "肱二头肌": "arms", "肱三头肌": "arms"}


def constraints(body):
    injury = body.get("injuryLimitations") or ""
    preferences = body.get("personalPreferences") or ""
    avoid_muscles, avoid_movements = [], []
    for key, (area, movements) in INJURIES.items():
        if key in injury and area not in avoid_muscles:
            avoid_muscles.append(area)
            avoid_movements += [m for m in movements if m not in avoid_movements]
    disliked = [m for m in MOVEMENTS if m in preferences and ("不" in preferences or "讨厌" in preferences)]
    return {
        "avoidMuscles": avoid_muscles,
        "avoidMovementPatterns": avoid_movements,
        "preferredEquipment": body.get("availableEquipment") or [],
        "dislikedMovementPatterns": disliked,
        "sessionPreferences": [p for p in re.split(r"[，,。；;、\s]+", preferences) if p],
        "safetyNotes": ["如出现疼痛立即停止，并咨询专业人士。"] if avoid_muscles else [],
    }


def plan(request):
    profile = request.get("profile") or {}
    exercises = request.get("availableExercises") or []
    days = max(1, min(int(profile.get("weeklyFrequency") or 3), 7))
    if not exercises:
        return None
    goal, level = profile.get("goal"), profile.get("experienceLevel")
    sets = 3 if level == "beginner" else 4
    reps, rest = {"strength": ("5-8", 150), "fat_loss": ("12-15", 60)}.get(goal, ("8-12", 90))
    per_day = max(1, min(5, len(exercises) // days or 1))
    plan_days = []
    for day in range(days):
        chosen = [exercises[(day * per_day + i) % len(exercises)] for i in range(per_day)]
        first = (chosen[0].get("primaryMuscles") or [""])[0]
        plan_days.append({
            "dayIndex": day + 1,
            "bodyPart": BODY_PARTS.get(first, "full_body"),
            "estimatedMinutes": profile.get("sessionDurationMinutes") or 45,
            "exercises": [{"exerciseId": e["id"], "name": e["name"], "sets": sets, "reps": reps, "restSeconds": rest,
                           "targetRIR": "2", "orderIndex": i + 1, "notes": e.get("description", "")}
                          for i, e in enumerate(chosen)],
        })
    return {"cycleWeeks": 1, "days": plan_days}


def review(body):
    planned, done = body.get("plannedExerciseCount", 0), body.get("completedExerciseCount", 0)
    rir = body.get("averageRIR")
    if rir is None:
        advice = ("记录 RIR", "下次为每组记录 RIR，便于判断强度。")
    elif rir <= 1:
        advice = ("下次保留 2 次余力", "本次余力偏低，下次适当降低重量。")
    elif rir >= 4:
        advice = ("适当加重", "本次余力充足，下次可小幅增加重量。")
    else:
        advice = ("保持当前负荷", "强度合适，继续按计划推进。")
    items = []
    for e in body.get("exercises") or []:
        item = {"title": e.get("name", ""), "detail": "完成 %s/%s 组，容量 %.1f kg" % (
            e.get("completedSets", 0), e.get("plannedSets", 0), e.get("volumeKg", 0))}
        if e.get("averageRIR") is not None and e["averageRIR"] <= 1:
            item["emphasis"] = "余力偏低，注意动作质量"
        items.append(item)
    return {
        "headline": "本次训练完成 %s/%s 个动作" % (done, planned),
        "status": "完成良好" if planned and done >= planned else "部分完成",
        "summary": "总容量 %.1f kg，用时 %s 分钟，平均 RIR %s。" % (
            body.get("totalVolumeKg", 0), body.get("durationMinutes", 0), "—" if rir is None else "%.1f" % rir),
        "sections": [{"title": "动作表现", "items": items}, {"title": "下一步", "items": [{"title": advice[0], "detail": advice[1]}]}],
    }


def priorities(body):
    actions = sorted(body.get("allowedActions") or [], key=lambda a: a.get("priority", 0))
    # With data gaps, the action that asks for records comes first.
    if body.get("dataGaps"):
        actions.sort(key=lambda a: "记录" not in a.get("title", ""))
    return {"priorities": [{"action": a.get("title", ""), "reason": a.get("detail", "")} for a in actions]}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def answer(self, status, payload):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, method):
        path = "v1/" + self.path.split("/v1/", 1)[-1]
        if not self.headers.get("Authorization", "").removeprefix("Bearer ").strip():
            return self.answer(401, {"error": "未登录：缺少会话令牌"})
        length = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(length) or b"{}") if method == "POST" else {}
        if method == "POST" and path == "v1/training-constraints/parse":
            return self.answer(200, constraints(body))
        if method == "POST" and path == "v1/training-plans/jobs":
            job_id = str(uuid.uuid4())
            JOBS[job_id] = {"request": body, "polls": 0}
            return self.answer(200, {"jobId": job_id})
        if method == "GET" and path.startswith("v1/training-plans/jobs/"):
            job = JOBS.get(path.rsplit("/", 1)[-1])
            if job is None:
                return self.answer(404, {"error": "任务不存在"})
            job["polls"] += 1
            if job["polls"] == 1:
                return self.answer(200, {"status": "running", "plan": None, "error": None})
            result = plan(job["request"])
            if result is None:
                return self.answer(200, {"status": "failed", "plan": None, "error": "没有符合安全约束的可用动作"})
            return self.answer(200, {"status": "completed", "plan": result, "error": None})
        if method == "POST" and path == "v1/coach/workout-review":
            return self.answer(200, {"content": json.dumps(review(body), ensure_ascii=False)})
        if method == "POST" and path == "v1/coach/growth-report":
            return self.answer(200, priorities(body))
        return self.answer(404, {"error": "未知接口"})

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()
