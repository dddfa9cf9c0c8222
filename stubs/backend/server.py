#!/usr/bin/env python3
"""Stand-in for the shop's backend: the JSON API that taldelio's ApiConnection calls.

It keeps its state in memory, loaded at start from seed.json beside it, and works out every
answer from that state and the request. Errors come back as {"errors": KEY}, KEY being a key of
the client's LabelsBundle. Start: python3 stubs/backend/server.py [port], 8090 by default, on
127.0.0.1 (the client's default api_endpoint).
"""
import base64
import html
import json
import os
import sys
import threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


class ApiError(Exception):
    def __init__(self, status, key):
        super().__init__(key)
        self.status, self.key = status, key


class Shop:
    def __init__(self, seed):
        self.lock = threading.Lock()
        self.credentials = seed['api_credentials']
        self.users = seed['users']
        self.lines = {l['id']: l for l in seed['packing_lines']}
        self.products = {p['sku']: p for p in seed['products']}
        self.customers = {c['id']: c for c in seed['customers']}
        self.rides = {r['id']: r for r in seed['rides']}
        self.boxes = {b['id']: dict(b, delivery_id=None) for b in seed['boxes']}
        self.deliveries, self.items = {}, {}
        for d in seed['deliveries']:
            order = d['order']
            parents = {p['id']: dict(p, ordered_price=0.0, total=0.0) for p in order.get('parents', [])}
            for position, item in enumerate(order['line_items']):
                product = self.products[item['sku']]
                self.take_product(item, product)
                item.update(packing_position=position, packed_at=None, last_packing_station_id=None,
                            notices=[], is_per_piece=False, current_total=0.0,
                            ordered_price=product['offer_price'],
                            packing_warn_offset_quantity=seed['packing_warn_offset_quantity'],
                            packing_limit_offset_quantity=seed['packing_limit_offset_quantity'])
                item.setdefault('packing_station_ids', product['packing_station_ids'])
                item['ordered_full_quantity'] = item['ordered_quantity'] * product['offer_value']
                item['quantity'], item['full_quantity'] = item['ordered_quantity'], item['ordered_full_quantity']
                item['total'] = item['ordered_quantity'] * item['offer_price']
                item['parent'] = parents.get(item.pop('parent_id', None))
                if item['parent']:
                    item['parent']['ordered_price'] += item['total']
                item['delivery_id'] = d['id']
                self.items[item['id']] = item
            for item in order['line_items']:
                item['packed_for'] = self.items.get(item.pop('packed_for_id', None))
            order['ordered_total'] = sum(i['total'] for i in order['line_items'])
            self.sum_totals(order)
            d.setdefault('box_ids', [])
            for box_id in d['box_ids']:
                self.boxes[box_id]['delivery_id'] = d['id']
            self.deliveries[d['id']] = d

    @staticmethod
    def take_product(item, product):
        for key in ('sku', 'name', 'unit', 'offer_price', 'offer_value', 'is_balancing'):
            item[key] = product[key]
        item['variant_id'] = product['sku']
        item['unit_can_calculation'] = product['unit'] in ('g', 'kg')

    @staticmethod
    def sum_totals(order):
        order['total'] = sum(i['total'] for i in order['line_items'])
        for parent in {id(i['parent']): i['parent'] for i in order['line_items'] if i['parent']}.values():
            parent['total'] = sum(i['total'] for i in order['line_items'] if i['parent'] is parent)

    # ----- views of the state, as the client's models read them

    def item_json(self, item, nested=True):
        out = {k: v for k, v in item.items() if k not in ('delivery_id', 'offer_value', 'parent', 'packed_for')}
        out['packing_station_ids'] = list(item['packing_station_ids'])
        if nested:
            out['parent'] = item['parent'] and dict(item['parent'])
            out['packed_for'] = item['packed_for'] and self.item_json(item['packed_for'], False)
        return out

    def delivery_json(self, d):
        order = d['order']
        return {'id': d['id'], 'state': 'packing' if d['box_ids'] else 'waiting_for_packing',
                'has_returning_box': d['has_returning_box'],
                'boxes': [self.box_json(self.boxes[b]) for b in d['box_ids']],
                'customer': self.customers[d['customer_id']],
                'order': {'id': order['id'], 'total': order['total'], 'ordered_total': order['ordered_total'],
                          'line_items': [self.item_json(i) for i in order['line_items']]}}

    @staticmethod
    def box_json(box):
        return {'id': box['id'], 'ean': box['ean']}

    @staticmethod
    def ride_json(ride):
        return {k: ride[k] for k in ('id', 'name', 'delivery_date', 'state')}

    def line_json(self, line):
        return {'id': line['id'], 'name': line['name'], 'is_backwards': line['is_backwards'],
                'packing_stations': line['packing_stations'],
                'rides': [self.ride_json(self.rides[r]) for r in line['ride_ids']]}

    # ----- lookups that refuse what isn't there

    def find(self, table, key):
        try:
            return table[int(key)]
        except (KeyError, ValueError, TypeError):
            raise ApiError(404, 'error_not_found')

    def box_by_ean(self, ean):
        for box in self.boxes.values():
            if box['ean'].lstrip('0') == ean.lstrip('0'):
                return box
        raise ApiError(422, 'error_unknown_box')

    # ----- the calls

    def login(self, body):
        for user in self.users:
            if user['email'] == body.get('email') and user['password'] == body.get('password'):
                return {'user': {k: v for k, v in user.items() if k != 'password'}}
        raise ApiError(422, 'error_wrong_password')

    def packing_lines(self):
        return {'packing_lines': [self.line_json(l) for l in self.lines.values()]}

    def rides_in_state(self, state):
        return {'rides': [self.ride_json(r) for r in self.rides.values() if r['state'] == state]}

    def move_rides(self, line, ride_ids, attach):
        if not ride_ids:
            raise ApiError(422, 'error_no_rides_selected')
        rides = [self.find(self.rides, r) for r in ride_ids]
        for ride in rides:
            if attach and ride['state'] == 'waiting_for_packing':
                ride['state'] = 'in_packing'
                line['ride_ids'].append(ride['id'])
            elif not attach and ride['id'] in line['ride_ids']:
                ride['state'] = 'waiting_for_packing'
                line['ride_ids'].remove(ride['id'])
        return {'packing_line': self.line_json(line)}

    def demand_items(self, line, station_id, ride_id):
        ride_ids = [int(ride_id)] if ride_id else line['ride_ids']
        for r in ride_ids:
            for d in self.find(self.rides, r)['delivery_ids']:
                for item in self.deliveries[d]['order']['line_items']:
                    if item['packed_at'] is None and item['ordered_quantity'] > 0 \
                            and station_id in item['packing_station_ids']:
                        yield item

    def demand(self, line, station_id, ride_id):
        line_stations = {s['id'] for s in line['packing_stations']}
        demands = {}
        for item in self.demand_items(line, station_id, ride_id):
            demand = demands.setdefault(item['sku'], {
                'name': item['name'], 'sku': item['sku'], 'variant_id': item['variant_id'], 'quantity': 0.0,
                'full_quantity': 0.0, 'unit': item['unit'], 'offer_price': item['offer_price'],
                'offer_value': item['offer_value'], 'unit_can_calculation': item['unit_can_calculation'],
                'has_multiple_stations': False, 'is_balancing': item['is_balancing']})
            demand['quantity'] += item['ordered_quantity']
            demand['full_quantity'] += item['ordered_full_quantity']
            if len(line_stations.intersection(item['packing_station_ids'])) > 1:
                demand['has_multiple_stations'] = True
        return list(demands.values())

    def replacement(self, station_id):
        return [{'name': p['name'], 'sku': p['sku'], 'variant_id': p['sku'], 'quantity': 1.0,
                 'full_quantity': p['offer_value'], 'unit': p['unit'], 'offer_price': p['offer_price'],
                 'offer_value': p['offer_value'], 'unit_can_calculation': p['unit'] in ('g', 'kg'),
                 'has_multiple_stations': False, 'is_balancing': p['is_balancing']}
                for p in self.products.values() if station_id in p['packing_station_ids']]

    def ride(self, ride):
        return {'ride': dict(self.ride_json(ride),
                             deliveries=[self.delivery_json(self.deliveries[d]) for d in ride['delivery_ids']])}

    def attach_box(self, ean, body):
        box = self.box_by_ean(ean)
        delivery_id = int(body.get('delivery_id') or 0)
        if delivery_id:
            delivery = self.find(self.deliveries, delivery_id)
            if box['delivery_id'] not in (None, delivery_id):
                raise ApiError(422, 'error_box_in_other_delivery')
            if box['delivery_id'] is None:
                box['delivery_id'] = delivery_id
                delivery['box_ids'].append(box['id'])
        elif box['delivery_id'] is None:
            raise ApiError(422, 'error_box_without_delivery')
        return {'box': self.box_json(box), 'delivery': self.delivery_json(self.deliveries[box['delivery_id']])}

    def release_box(self, ean):
        box = self.box_by_ean(ean)
        if box['delivery_id'] is None:
            raise ApiError(422, 'error_box_without_delivery')
        delivery = self.deliveries[box['delivery_id']]
        delivery['box_ids'].remove(box['id'])
        box['delivery_id'] = None
        # the client goes on with the answer's box: the last attached of those left
        kept = self.boxes[delivery['box_ids'][-1]] if delivery['box_ids'] else box
        return {'box': self.box_json(kept), 'delivery': self.delivery_json(delivery)}

    def update_line_item(self, item, body):
        station_id = int(body['packing_station_id'])
        item['last_packing_station_id'] = station_id
        if not body.get('skip_item'):
            weight = float(body['weight_in_gramms']) / 1000
            if int(body['sku']) != item['sku']:
                # a replacement: as much of the new product as the item's total buys
                self.take_product(item, self.find(self.products, body['sku']))
                quantity = item['total'] / item['offer_price']
                if item['unit'] not in ('g', 'kg'):
                    quantity = round(quantity)
                item['ordered_full_quantity'] = quantity * item['offer_value']
            if item['is_balancing'] and not item['is_per_piece']:
                item['quantity'] = weight / (item['ordered_full_quantity'] / item['ordered_quantity'])
                item['full_quantity'] = weight
            else:
                item['quantity'] = 0 if weight == 0 else item['ordered_quantity']
                item['full_quantity'] = item['quantity'] * item['ordered_full_quantity'] / item['ordered_quantity']
            item['total'] = item['current_total'] = item['quantity'] * item['ordered_price']
            item['packed_at'] = datetime.now().isoformat(timespec='seconds')
            self.sum_totals(self.deliveries[item['delivery_id']]['order'])
        return {'delivery': self.delivery_json(self.deliveries[item['delivery_id']])}


def demand_page(line, station, demands):
    rows = ''.join('<tr><td>%s</td><td>%s</td><td>%.3f</td><td>%.3f %s</td></tr>' % (
        d['sku'], html.escape(d['name']) + ('*' if d['has_multiple_stations'] else ''), d['quantity'],
        d['full_quantity'], html.escape(d['unit'])) for d in demands)
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>Demand</title></head>'
            '<body onload="window.print()"><h1>%s - %s</h1><table border="1">'
            '<tr><th>SKU</th><th>Product</th><th>Quantity</th><th>Full quantity</th></tr>%s</table></body></html>'
            % (html.escape(line['name']), html.escape(station['name']), rows))


class Handler(BaseHTTPRequestHandler):
    shop = None

    def do_GET(self):
        self.handle_call('GET')

    def do_POST(self):
        self.handle_call('POST')

    def do_PUT(self):
        self.handle_call('PUT')

    def handle_call(self, method):
        url = urlparse(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        try:
            length = int(self.headers.get('Content-Length') or 0)
            body = json.loads(self.rfile.read(length) or b'{}') if method != 'GET' else query
            expected = 'Basic ' + base64.b64encode(self.shop.credentials.encode()).decode()
            # the printable page is opened by the desktop's browser, which has the token alone
            if self.headers.get('Authorization') != expected and not query.get('print'):
                raise ApiError(401, 'error_unauthorized')
            with self.shop.lock:
                answer = self.route(method, url.path.strip('/').split('/'), query, body)
        except ApiError as e:
            return self.send(e.status, json.dumps({'errors': e.key}), 'application/json')
        except (ValueError, KeyError):
            return self.send(400, json.dumps({'errors': 'error_bad_request'}), 'application/json')
        if isinstance(answer, str):
            return self.send(200, answer, 'text/html; charset=utf-8')
        self.send(200, json.dumps(answer), 'application/json')

    def route(self, method, parts, query, body):
        shop = self.shop
        if parts[:1] != ['api']:
            raise ApiError(404, 'error_not_found')
        parts = parts[1:]
        if method == 'POST' and parts == ['users', 'login']:
            return shop.login(body)
        if body.get('token') not in [u['spree_api_key'] for u in shop.users]:
            raise ApiError(401, 'error_unauthorized')
        if method == 'GET' and parts == ['packing_lines']:
            return shop.packing_lines()
        if method == 'GET' and parts == ['rides']:
            return shop.rides_in_state(query.get('state'))
        if method == 'GET' and len(parts) == 2 and parts[0] == 'rides':
            return shop.ride(shop.find(shop.rides, parts[1]))
        if parts[:1] == ['packing_lines'] and len(parts) >= 3:
            line = shop.find(shop.lines, parts[1])
            if method == 'POST' and parts[2] in ('attach_rides', 'detach_rides') and len(parts) == 3:
                return shop.move_rides(line, body.get('ride_ids'), parts[2] == 'attach_rides')
            if method == 'GET' and len(parts) == 5 and parts[2] == 'packing_stations':
                station = [s for s in line['packing_stations'] if str(s['id']) == parts[3]]
                if not station:
                    raise ApiError(404, 'error_not_found')
                if parts[4] == 'demand':
                    demands = shop.demand(line, station[0]['id'], query.get('ride_id'))
                    return demand_page(line, station[0], demands) if query.get('print') else {'demands': demands}
                if parts[4] == 'replacement':
                    return {'demands': shop.replacement(station[0]['id'])}
        if method == 'PUT' and parts[:1] == ['boxes'] and len(parts) == 2:
            return shop.attach_box(parts[1], body)
        if method == 'PUT' and parts[:1] == ['boxes'] and parts[2:] == ['release']:
            return shop.release_box(parts[1])
        if method == 'PUT' and parts[:1] == ['line_items'] and len(parts) == 2:
            return shop.update_line_item(shop.find(shop.items, parts[1]), body)
        raise ApiError(404, 'error_not_found')

    def send(self, status, text, content_type):
        data = text.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'seed.json'), encoding='utf-8') as f:
        Handler.shop = Shop(json.load(f))
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('backend stand-in listening on http://127.0.0.1:%d' % port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
