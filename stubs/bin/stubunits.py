"""Shared helpers of the stub systemctl/journalctl (stand-ins used on machines without systemd; not the real tools)."""
import os, time

UNIT_DIR = os.environ.get('SYSTEMD_UNIT_PATH') or '/etc/systemd/system'
STATE_DIR = os.path.join(UNIT_DIR, '.stub-state')


def unit_name(arg):
    """'demo@8101.service' -> 'demo@8101'."""
    return arg[:-8] if arg.endswith('.service') else arg


def state_file(unit, ext):
    return os.path.join(STATE_DIR, f'{unit}.{ext}')


def log(unit, text):
    """Append one line to the unit's "journal"."""
    os.makedirs(STATE_DIR, exist_ok=True)
    with open(state_file(unit, 'log'), 'a', encoding='utf-8') as f:
        f.write(f"{time.strftime('%b %d %H:%M:%S')} {text}\n")
